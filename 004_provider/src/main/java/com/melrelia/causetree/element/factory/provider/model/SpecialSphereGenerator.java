/*
 * Builds unit-sphere point sets in three ways: a latitude–longitude sweep that fills a fixed-size
 * point array, and two recursive subdivisions, one from a tetrahedron and one from an octahedron,
 * that write triangles into a caller-supplied Facet3 array and return how many were written. Both
 * subdivisions split each triangle into four in place. They keep the parent slot for one child and
 * append three, so the caller must size the array for the final count. midPoint and normalise are
 * the shared helpers that place new vertices and project them onto the sphere.
 */
package com.melrelia.causetree.element.factory.provider.model;


import org.j3d.maths.vector.Point3d;

public class SpecialSphereGenerator {
	private static final double DTOR = Math.PI / 180;
	/**
	 * Walks latitude theta from -90 in dtheta steps and longitude phi from 0 in dphi steps,
	 * writing each patch's corners in the order (theta,phi), (theta+dtheta,phi),
	 * (theta+dtheta,phi+dphi) and then (theta,phi+dphi) where allowed; with dtheta = dphi = 1 that
	 * is 180 × 360 steps, or 259200 points minus 360 for the pole band.
	 */
	public Point3d[] createUnitSphere(final int dtheta, final int dphi)
	{
		// The length stays 259200 whatever the step sizes; entries past the last written one keep
		// their constructed values.
		Point3d p[] = new Point3d[259200];
		int n = 0;
		int theta,phi;
		
		for (int k = 0; k < p.length; k++) p[k] = new Point3d();
		
		for ( theta=-90; theta<=90-dtheta; theta +=dtheta) {
			for ( phi=0; phi<=360-dphi; phi+=dphi) {
				p[n].x = Math.cos(theta*DTOR) * Math.cos(phi*DTOR);
				p[n].y = Math.cos(theta*DTOR) * Math.sin(phi*DTOR);
				p[n].z = Math.sin(theta*DTOR);
				n++;
				p[n].x = Math.cos((theta+dtheta)*DTOR) * Math.cos(phi*DTOR);
				p[n].y = Math.cos((theta+dtheta)*DTOR) * Math.sin(phi*DTOR);
				p[n].z = Math.sin((theta+dtheta)*DTOR);
				n++;
				p[n].x = Math.cos((theta+dtheta)*DTOR) * Math.cos((phi+dphi)*DTOR);
				p[n].y = Math.cos((theta+dtheta)*DTOR) * Math.sin((phi+dphi)*DTOR);
				p[n].z = Math.sin((theta+dtheta)*DTOR);
				n++;
				// Where theta is -90 both lower corners sit at the pole (0,0,-1), so only a
				// triangle is emitted for that band.
				if (theta > -90 && theta < 90) {
					p[n].x = Math.cos(theta*DTOR) * Math.cos((phi+dphi)*DTOR);
					p[n].y = Math.cos(theta*DTOR) * Math.sin((phi+dphi)*DTOR);
					p[n].z = Math.sin(theta*DTOR);
					n++;
				}
			}
		}
		return p;
	}
	
	private static class Facet3 {
		public Point3d p1, p2, p3;
	}
	
	/**
	 * Starts from four faces of a tetrahedron on alternate cube corners (±1,±1,±1) and runs
	 * iterations-1 rounds, so iterations 1 gives 4 faces and 3 gives 64; f needs
	 * 4·4^(iterations-1) slots, and its first four must already hold Facet3 objects.
	 */
	public int createUnitSphere(final int iterations, Facet3 f[]){
		int i,j, nstart, n;
		
		Point3d p1 = new Point3d(); p1.x = 1;   p1.y = 1;  p1.z = 1;
		Point3d p2 = new Point3d(); p2.x = -1;  p2.y = -1; p2.z = 1;
		Point3d p3 = new Point3d(); p3.x = 1;   p3.y = -1; p3.z = -1;
		Point3d p4 = new Point3d(); p4.x = -1;  p4.y = 1;  p4.z = -1;
			
		f[0].p1 = p1; f[0].p2 = p2; f[0].p3 = p3;
		f[1].p1 = p2; f[1].p2 = p1; f[1].p3 = p4;
		f[2].p1 = p2; f[2].p2 = p4; f[2].p3 = p3;
		f[3].p1 = p1; f[3].p2 = p3; f[3].p3 = p4;
		n = 4;
		
		for ( i=1; i<iterations; i++ ) {
			nstart = n;
			for ( j=0; j<nstart; j++ ) {
				// The children start as shallow copies sharing the parent's corner objects until
				// their fields are overwritten below.
				f[n] = copyOf(f[j]); f[n+1] = copyOf(f[j]); f[n+2] = copyOf(f[j]);
				p1 = midPoint(f[j].p1,f[j].p2);
				p2 = midPoint(f[j].p2,f[j].p3);
				p3 = midPoint(f[j].p3,f[j].p1);
				// The parent slot becomes the corner triangle at its first vertex; the appended
				// slots take the other two corners and the middle, each keeping the parent's
				// winding.
				f[j].p2 = p1; f[j].p3 = p3;
				f[n].p1 = p1;   f[n].p3 = p2;
				f[n+1].p1 = p3; f[n+1].p2 = p2;
				f[n+2].p1 = p1; f[n+2].p2 = p2; f[n+2].p3 = p3;
				n += 3;
			}
		}
		
		// Midpoints stay unprojected until here; a shared vertex is normalised once per face using
		// it, and after the first pass its length is 1, so later passes leave it unchanged up to
		// rounding.
		for ( i=0; i<n; i++ ) {
			normalise(f[i].p1);
			normalise(f[i].p2);
			normalise(f[i].p3);
		}
		
		return n;
	}
	
	/**
	 * The new facet refers to the same Point3d objects as s.
	 */
	private static Facet3 copyOf(Facet3 s) {
		Facet3 c = new Facet3();
		c.p1 = s.p1; c.p2 = s.p2; c.p3 = s.p3;
		return c;
	}
	
	private Point3d midPoint(Point3d p1, Point3d p2) {
		Point3d p = new Point3d();
		p.x = (p1.x + p2.x) / 2.0;
		p.y = (p1.y + p2.y) / 2.0;
		p.z = (p1.z + p2.z) / 2.0;
		return p;
	}
	
	private void normalise(Point3d p)
	{
		double length = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
		if ( length != 0 ) { /* can only normalise a non 0 length vector */
			p.x /= length;
			p.y /= length;
			p.z /= length;
		} else {
			// A zero vector stays at the origin instead of dividing by zero.
			p.x = 0;
			p.y = 0;
			p.z = 0;
		}
	}
	
	/**
	 * Starts from the eight faces of an octahedron and runs iterations rounds, normalising each
	 * new midpoint at once, so the count is 8·4^iterations (8, 32, 128, ...); every slot of f up
	 * to that count must already hold a Facet3, because only its fields are assigned.
	 */
	public int createNSphere(final Facet3[] f, int iterations) {
		int i;             /* Current triangle index */
		int nt = 0;               /* Number of triangles */
		int ntold;       /* Number of old triangles */
		Point3d pa = new Point3d();
		Point3d pb = new Point3d();
		Point3d pc = new Point3d();
		
		Point3d p1 = new Point3d(); p1.x = 0;   p1.y = 0;  p1.z = 1;
		Point3d p2 = new Point3d(); p2.x = 0;   p2.y = 0;  p2.z = -1;
		Point3d p3 = new Point3d(); p3.x = -1;  p3.y = -1; p3.z = 0;
		Point3d p4 = new Point3d(); p4.x = 1;   p4.y = -1; p4.z = 0;
		Point3d p5 = new Point3d(); p5.x = 1;   p5.y = 1;  p5.z = 0;
		Point3d p6 = new Point3d(); p6.x = -1;  p6.y = 1;  p6.z = 0;
		
		Point3d p[] = new Point3d[]{p1,p2,p3,p4,p5,p6};
		/* create 8 faces of the octahedron */
		double invSqrt2 = 1 / Math.sqrt(2);
		// Scaling x and y by 1/√2 puts the four points (±1,±1,0) on the unit circle; the poles
		// have zero x and y and stay as they are.
		for (i=0;i<6;i++) {
			p[i].x *= invSqrt2;
			p[i].y *= invSqrt2;
		}
		
		f[0].p1 = p[0]; f[0].p2 = p[3]; f[0].p3 = p[4];
		f[1].p1 = p[0]; f[1].p2 = p[4]; f[1].p3 = p[5];
		f[2].p1 = p[0]; f[2].p2 = p[5]; f[2].p3 = p[2];
		f[3].p1 = p[0]; f[3].p2 = p[2]; f[3].p3 = p[3];
		f[4].p1 = p[1]; f[4].p2 = p[4]; f[4].p3 = p[3];
		f[5].p1 = p[1]; f[5].p2 = p[5]; f[5].p3 = p[4];
		f[6].p1 = p[1]; f[6].p2 = p[2]; f[6].p3 = p[5];
		f[7].p1 = p[1]; f[7].p2 = p[3]; f[7].p3 = p[2];
		nt = 8;
		
		// Zero or negative iterations return the bare octahedron.
		if (iterations < 1)
			return nt;
		
		/* Subdivide each starting triangle (iterations) times */
		for (int it=0; it<iterations; it++) {
			/* Subdivide each triangle in the old approximation and normalize
			* the new points thus generated to lie on the surface of the unit
			* sphere.
			* Each input triangle with vertices labelled [0,1,2] as shown
			* below will be turned into four new triangles:
			*      
			*               Make new points
			*               a = (0+2)/2
			*               b = (0+1)/2
			*               c = (1+2)/2
			*        1     
			*       /\        Normalize a, b, c
			*      /  \       
			*   b /____\ a    Construct new triangles
			*    /\    /\     (0, b, a)
			*   /  \  /  \    (b, 1, c)
			*  /____\/____\   (a, b, c)
			* 0      c      2 (a, c, 2)
			*/
			ntold = nt;
			// Only the ntold triangles present at the start of the round are split; the appended
			// ones wait for the next round.
			for (i=0;i<ntold;i++) {
				// Fresh objects are needed each pass because earlier children still refer to the
				// previous midpoints.
				pa = new Point3d();
				pb = new Point3d();
				pc = new Point3d();
				// pa, pb and pc are the midpoints of edges p1–p2, p2–p3 and p3–p1; the children
				// are (p1,pa,pc), (pa,p2,pb), (pb,p3,pc), and the centre (pa,pb,pc) goes back into
				// slot i last, after the old corners have been read.
				pa.x = (f[i].p1.x + f[i].p2.x) / 2;
				pa.y = (f[i].p1.y + f[i].p2.y) / 2;
				pa.z = (f[i].p1.z + f[i].p2.z) / 2;
				
				pb.x = (f[i].p2.x + f[i].p3.x) / 2;
				pb.y = (f[i].p2.y + f[i].p3.y) / 2;
				pb.z = (f[i].p2.z + f[i].p3.z) / 2;
				
				pc.x = (f[i].p3.x + f[i].p1.x) / 2;
				pc.y = (f[i].p3.y + f[i].p1.y) / 2;
				pc.z = (f[i].p3.z + f[i].p1.z) / 2;
				
				normalise(pa);
				normalise(pb);
				normalise(pc);
				
				// Write new triangles
				f[nt].p1 = f[i].p1; f[nt].p2 = pa; f[nt].p3 = pc;
				nt++;
				f[nt].p1 = pa; f[nt].p2 = f[i].p2; f[nt].p3 = pb;
				nt++;
				f[nt].p1 = pb; f[nt].p2 = f[i].p3; f[nt].p3 = pc;
				nt++;
				f[i].p1 = pa; f[i].p2 = pb; f[i].p3 = pc;
			}
		}
		
		return nt;
	}
	
	
}
