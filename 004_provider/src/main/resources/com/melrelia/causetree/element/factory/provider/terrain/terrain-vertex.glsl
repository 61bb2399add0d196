// Terrain vertex shader: passes the tiled texture coordinates and the vertex colour on.
void main() {
	gl_TexCoord[0] = gl_MultiTexCoord0;
	gl_FrontColor = gl_Color;
	gl_Position = ftransform();
}
