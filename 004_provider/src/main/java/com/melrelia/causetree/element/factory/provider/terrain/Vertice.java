/*
 * Declares a vertex type whose position and color setters have empty bodies.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import org.j3d.geom.triangulation.Vector3f;

public class Vertice
{
    public void setPosition(Vector3f position){

    }

	public void setColor(float r, float g, float b, float alpha){

	}
}
