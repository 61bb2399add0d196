/*
 * Wraps a named image together with a channel count and an array of texture sources, reading
 * packed pixel colours from the image and handing out texture sources by index.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import java.awt.image.BufferedImage;

import org.j3d.aviatrix3d.TextureSource;

public class Mipmap {
    private String name;
    private BufferedImage image;
    private TextureSource[] landscapeTextures;
    private int channel = 4;

    public Mipmap(String name, BufferedImage image, int channel, TextureSource[] landscapeTextures) {
        this.name = name;
        this.image = image;
        this.channel = channel;
        this.landscapeTextures = landscapeTextures;
    }

    public int getRGB(int x, int y) {
        return image.getRGB(x, y);
    }

    /**
     * Red sits in bits 16 to 23 of the packed value; green and blue use shifts of 8 and 0.
     */
    public int getRed(int x, int y) {
        return ((getRGB(x, y) >> 16) & 0xFF);
    }

    public int getGreen(int x, int y) {
        return ((getRGB(x, y) >> 8) & 0xFF);
    }

    public int getBlue(int x, int y) {
        return ((getRGB(x, y) >> 0) & 0xFF);
    }

    public String getName() {
        return name;
    }

    public int getChannel() {
        return channel;
    }

    public TextureSource getTextureSource(int c) {
        // c indexes the array given to the constructor directly.
        return landscapeTextures[c];
    }
}
