// Passes the vertex through with its colour.
void main() {
	gl_FrontColor = gl_Color;
	gl_Position = ftransform();
}
