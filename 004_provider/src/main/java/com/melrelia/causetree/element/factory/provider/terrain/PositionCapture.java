/*
 * Shows a height-map bitmap in a Swing panel. A left click prints the pixel position, a height
 * read from that pixel's green channel, and a transform matrix translated to a scaled-down point
 * with a random uniform scale.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.j3d.maths.vector.Matrix4d;
import org.j3d.maths.vector.Vector3d;

public class PositionCapture extends JPanel {

    private static final long serialVersionUID = -6808645339661747190L;
    private BufferedImage image;

    PositionCapture(BufferedImage image) {
        this.image = image;
        PositionMouseListener listener = new PositionMouseListener(this);
        this.addMouseListener(listener);
    }

    /**
     * Drawn at the origin without scaling, so a panel pixel is an image pixel, which the click
     * lookup relies on.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.drawImage(image, 0, 0, this);
    }

    // Prints the clicked map position and a randomly scaled placement matrix
    private static class PositionMouseListener implements MouseListener {
        private PositionCapture panel;

        public PositionMouseListener(PositionCapture panel) {
            this.panel = panel;
        }

        private void showMousePos(final MouseEvent event) {
            // Uses the pointer's current screen position, converted to panel coordinates, rather
            // than the event's own coordinates.
            Point mp = MouseInfo.getPointerInfo().getLocation();
            SwingUtilities.convertPointFromScreen(mp, panel);
            // Clicks outside the image are ignored; getRGB would throw for them.
            if (mp.x < 0 || mp.y < 0 || mp.x >= panel.image.getWidth() || mp.y >= panel.image.getHeight()) {
                return;
            }

            // Keeps the green byte in bits 8 to 15; the xor then flips the sign bit: green 0x80
            // gives 0, green 0xff gives 32512, green 0 gives -32768.
            short z = (short) (panel.image.getRGB(mp.x, mp.y) & 0x0000ff00);
            z = (short) (z ^ 0x8000);

            // Green 0x80 gives 0, green 0xff gives 24.8046875, green 0 gives -25.
            float y = z * 0.5f / 655.36f;

            System.out.println("location - x: " + mp.x + ", z: " + mp.y + "; y: " + y);

            // Pixel 512 gives 512 / 1025 * 257, about 128.37.
            float x = (mp.x / 1025.0f) * 257.0f;
            float z2 = (mp.y / 1025.0f) * 257.0f;

            Matrix4d matrix = new Matrix4d();
            matrix.setIdentity();

            double r = 0d;
            // Redrawn until at least 0.75, so r * 3 lies from 2.25 up to, but not including, 3.
            while(r < 0.75)
                r = Math.random();
            matrix.set(r * 3);
            Vector3d trans = new Vector3d();
            trans.x = x;
            trans.y = y;
            trans.z = z2;
            matrix.setTranslation(trans);

            System.out.println(Arrays.toString(MatrixElement.getArrayFromMatrix(matrix)));
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                showMousePos(e);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Loads a bitmap from a fixed path and shows it in a scrollable window.
     */
    public static void main(String[] args) throws IOException {

        final String path = "\\\\nas.example\\homes\\jdoe\\studio\\causetree\\_system\\terrain\\island_1024.bmp";

        BufferedImage image = ImageIO.read(new File(path));
        PositionCapture capture = new PositionCapture(image);

        JFrame f = new JFrame();

        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(new JScrollPane(capture));
        f.setSize(1045, 1068);
        f.setLocation(500, 200);
        f.setVisible(true);
    }
}
