// Stand-in for the Aviatrix3D renderer (written from the project's callers; draws nothing).
package org.j3d.aviatrix3d;

public class GLSLangShader extends Shader {
	private ShaderProgram program;
	private ShaderArguments arguments;

	public void setShaderProgram(ShaderProgram p) {
		program = swap(program, p);
	}

	public void setShaderArguments(ShaderArguments a) {
		arguments = swap(arguments, a);
	}

	@Override
	public void setLive(boolean state) {
		if (changeLive(state))
			live(state, program, arguments);
	}
}
