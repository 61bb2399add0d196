// Lifts the vertex by a sine of its x position.
void main() {
	vec4 v = gl_Vertex;
	v.y += 0.1 * sin(v.x * 6.2832);
	gl_FrontColor = gl_Color;
	gl_Position = gl_ModelViewProjectionMatrix * v;
}
