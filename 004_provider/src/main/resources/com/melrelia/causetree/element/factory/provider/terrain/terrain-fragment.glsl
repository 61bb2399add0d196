// Terrain fragment shader: the first channel texture (unit 1; unit 0 is the mipmap) tinted by the
// vertex colour.
uniform sampler2D texture1;

void main() {
	gl_FragColor = texture2D(texture1, gl_TexCoord[0].st) * gl_Color;
}
