/*
 * Wraps an Aviatrix3D GLSL shader as a tree element. Configuration supplies vertex and fragment
 * shader file URIs. Once all config values are set, these are resolved to absolute paths, and if
 * they changed they are read and compiled into a new GLSLangShader program. Appearance elements
 * that add this element as a parent are recorded, so they can be told to update their shader on
 * branch composing and decomposing and on the shader-file command. Argument changes go through the
 * Aviatrix3D update cycle: a dirty flag makes updateSceneGraph request a data-change callback, and
 * that callback puts the arguments on the shader.
 */
package com.melrelia.causetree.element.factory.provider.shader;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.appearance.AppearanceElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.j3d.aviatrix3d.GLSLangShader;
import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shader;
import org.j3d.aviatrix3d.ShaderArguments;
import org.j3d.aviatrix3d.ShaderObject;
import org.j3d.aviatrix3d.ShaderProgram;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Aviatrix3D Shader element.
 *
 */
public class ShaderElement extends Abstract3DElement implements NodeComponentElement, NodeUpdateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShaderElement.class);

    // values - configuration
    public static final VName SHADER = buildValueName("shader");
    /**
     * Both file values live in the SHADER bundle and are accepted only as URI arrays.
     */
    public static final VName VERTEX_SHADER_FILE = buildValueName("vertex-shader-file");
    public static final VName FRAGMENT_SHADER_FILE = buildValueName("fragment-shader-file");

    // message commands
    public static final VName SHADER_FILES_COMMAND = buildValueName("shader-file-command");

    // list of Appearance elements which are refering to this Shader
    private List<AppearanceElement> appearanceElementList;

    /**
     * Hold the converted config values; allConfigValuesSet resolves them against the tree metadata
     * into the two absolute path arrays below.
     */
    private Path[] vertexShaderFileUriArray;
    private Path[] fragmentShaderFileUriArray;

    /**
     * Null until buildShader has run, so getShader, getSceneGraphObject and getNodeComponent
     * return null before the first build.
     */
    private GLSLangShader shader;
    private boolean isShaderDirty;

    private Path[] vertexShaderPathes;
    private Path[] fragmentShaderPathes;

    private boolean needToFetchLog;
    private boolean logFetched;
    private ShaderObject vertexShader;
    private ShaderObject fragmentshader;

    /**
     * Created once in init and kept for the element's lifetime; its dataChanged call is what
     * triggers the update callback.
     */
    private ShaderArguments shaderArguments;

    public ShaderElement(ElementFactoryImpl elementFactory, ElementPath elementPath, ElementType elementType) {
        super(elementFactory, elementPath, elementType, null);
        init(null);
    }

    public ShaderElement(ElementFactoryImpl elementFactory, ElementPath elementPath, ElementType elementType, Object initObject) {
        super(elementFactory, elementPath, elementType, initObject);
        init(initObject);
    }

    private void init(Object initObject) {
        // Only an Aviatrix3D Shader init object is applied; null or any other type is ignored, and
        // only the lists are created.
        if (initObject instanceof org.j3d.aviatrix3d.Shader) {
            setObject((Shader) initObject);
        }
        appearanceElementList = new ArrayList<AppearanceElement>();
        this.shaderArguments = new ShaderArguments();
    }

    @Override
    protected boolean setConfigValue(VName bundleName, VName name, Serializable value) {

        // Returns true only for a non-null URI array under the SHADER bundle and one of the two
        // file names. An invalid value for those names is logged and returns false, and any other
        // name returns false silently.
        if (bundleName.equals(SHADER)) {
            if (name.equals(VERTEX_SHADER_FILE)) {
                if (value != null && value instanceof URI[]) {
                    vertexShaderFileUriArray = convertToPaths((URI[]) value);
                    isShaderDirty = true;
                    return true;
                } else {
                    LOGGER.error(VERTEX_SHADER_FILE + " value is invalid");
                }
            } else if (name.equals(FRAGMENT_SHADER_FILE)) {
                if (value != null && value instanceof URI[]) {
                    fragmentShaderFileUriArray = convertToPaths((URI[]) value);
                    isShaderDirty = true;
                    return true;
                } else {
                    LOGGER.error(FRAGMENT_SHADER_FILE + " value is invalid");
                }
            }
        }

        return false;
    }

    @Override
    protected void allConfigValuesSet() {
        // Both path arrays are resolved again on every call, even if only one file value changed.
        vertexShaderPathes = getTree().getTreeMetaData().getAbsolutePathes(vertexShaderFileUriArray);
        fragmentShaderPathes = getTree().getTreeMetaData().getAbsolutePathes(fragmentShaderFileUriArray);

        // The program is rebuilt only when a file value has been set; otherwise only the arguments
        // are marked for the next scene graph update.
        if (isShaderDirty) {
            buildShader();
        }
        isNodeDataDirty = true;
    }

    /**
     * Each path becomes one source string. Both shader objects are compiled and linked into one
     * program with the attribute "tangent" bound to index 5. The result is then wrapped in a new
     * GLSLangShader that replaces the previous one. Info logs are requested for both objects and
     * the program.
     */
    private void buildShader() {
        String[] vertexShaderStrings = loadShaderFile(vertexShaderPathes);
        String[] fragmentShaderStrings = loadShaderFile(fragmentShaderPathes);

        vertexShader = new ShaderObject(true);
        vertexShader.setSourceStrings(vertexShaderStrings, vertexShaderStrings.length);
        vertexShader.requestInfoLog();
        vertexShader.compile();

        fragmentshader = new ShaderObject(false);
        fragmentshader.setSourceStrings(fragmentShaderStrings, fragmentShaderStrings.length);
        fragmentshader.requestInfoLog();
        fragmentshader.compile();

        ShaderProgram shader_prog = new ShaderProgram();
        shader_prog.addShaderObject(vertexShader);
        shader_prog.addShaderObject(fragmentshader);
        shader_prog.bindAttributeName("tangent", 5);
        shader_prog.requestInfoLog();
        shader_prog.link();

        shader = new GLSLangShader();
        shader.setShaderProgram(shader_prog);

    }

    private String[] loadShaderFile(Path[] path) {
        // One string per path, in order. A file that fails to read becomes an empty string and the
        // remaining files still load. For example, two paths with the second unreadable give
        // {source, ""}, and an empty path array gives an empty result.
        String[] strings = new String[path.length];

        for (int c = 0; c < path.length; c++) {
            try {
                strings[c] = factory.systemService.readString(path[c]);
            } catch (SystemServiceException ex) {
                LOGGER.error("SystemServiceException by load path: " + path[c], ex);
                strings[c] = "";
            }
        }

        return strings;
    }

    @Override
    public void parentAdded(Element parent) {
        // Only appearance parents are tracked, and the contains check keeps each one in the list
        // once, so each is told to update exactly once per notification.
        if (parent instanceof AppearanceElement) {
            LOGGER.debug("parentAdded() '" + parent.getName() + "'");
            if (!appearanceElementList.contains((AppearanceElement) parent)) {
                appearanceElementList.add((AppearanceElement) parent);
            }
        }
    }

    @Override
    public void parentRemoved(Element parent) {
        if (parent instanceof AppearanceElement) {
            LOGGER.debug("parentRemoved() '" + parent.getName() + "'");
            appearanceElementList.remove((AppearanceElement) parent);
        }
    }

    @Override
    public void branchComposing() throws BranchCompositionException {
        // Appearances are notified only once vertex files are configured, and this happens before
        // the superclass composes the branch.
        if (vertexShaderFileUriArray != null) {
            isNodeDataDirty = true;
            updateShaderAtAppearanceElement();
        }
        super.branchComposing();
    }

    @Override
    public void branchDecomposing() throws BranchCompositionException {
        LOGGER.debug("branch decomposing");
        // Here the order is reversed from composing: the superclass decomposes first, then the
        // appearances are told to update.
        super.branchDecomposing();
        updateShaderAtAppearanceElement();
    }

    private void updateShaderAtAppearanceElement() {
        for (AppearanceElement appearanceElement : appearanceElementList) {
            appearanceElement.updateShader(this);
        }
    }

    @Override
    public MessageStatusEnum callMessage(Message message) {

        ValueBundle valueBundle = message.getValueBundle();
        ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();

        LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

        VName messageName = valueDefinitionBundle.getName();
        ValueDefinition valueDefinition = null;

        // Only the shader-file command is handled here; its vertex files are written back as the
        // config value and applied like it, which builds the new shader for the appearances, and
        // every message still goes to super.
        if (messageName.equals(SHADER_FILES_COMMAND)) {
            // Only the vertex file value is taken from the message; the fragment file
            // configuration stays as it was.
            valueDefinition = valueDefinitionBundle.getValueDefinition(VERTEX_SHADER_FILE);
            valueHandler.addValue(SHADER, VERTEX_SHADER_FILE, valueBundle.getValue(valueDefinition));
            setConfigValues(valueHandler.getStaticValueBundleCollection());
            updateShaderAtAppearanceElement();
        }

        return super.callMessage(message);
    }

    @Override
    public void updateSceneGraph() {
        if (isNodeDataDirty) {
            // Passes this element as the listener, so Aviatrix3D calls updateNodeDataChanges
            // during its update phase; the flag is cleared so each change is pushed once.
            shaderArguments.dataChanged(this);
            isNodeDataDirty = false;
        }

        // While needToFetchLog is set, the vertex shader's log is requested every frame. On the
        // first frame after it clears, the last log is written out once.
        if (needToFetchLog) {
            vertexShader.requestInfoLog();
            logFetched = true;
        } else if (logFetched) {

            LOGGER.info("Last message: " + vertexShader.getLastInfoLog());

            logFetched = false;
        }
    }

    @Override
    public void appShutdown() {
        LOGGER.debug("appShutdown:" + getName());
    }

    public void updateNodeBoundsChanges(Object node) {
        LOGGER.debug("updateNodeBoundsChanges:" + getName());

    }

    public void updateNodeDataChanges(Object node) {
        LOGGER.debug("updateNodeDataChanges:" + getName());
        update(node);
    }

    private void update(Object shaderElement) {
        // Callbacks for any object other than the arguments are ignored, as are callbacks that
        // arrive before a shader has been built.
        if (shaderElement instanceof ShaderArguments && shader != null) {
            shader.setShaderArguments(shaderArguments);
        }

    }

    private void addFloatShaderArguments(String name, float[] m) {
        shaderArguments.setUniform(name, m.length, m, 1);
    }

    public void setObject(Object sceneGraphObject) {
        // The argument is cast to SceneGraphObject, so any other type throws ClassCastException.
        super.setSceneGraphObject((SceneGraphObject) sceneGraphObject);
        getshaderData(sceneGraphObject);
        isNodeDataDirty = true;
    }

    @Override
    public SceneGraphObject getSceneGraphObject() {
        // Returns the shader built from the files, not the object stored through the superclass
        // setter.
        return shader;
    }

    @Override
    public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {
        // A null object is ignored: nothing is stored and the data is not marked dirty.
        if (sceneGraphObject != null) {
            super.setSceneGraphObject(sceneGraphObject);
            Object shader = sceneGraphObject;
            getshaderData(shader);
            isNodeDataDirty = true;
        }
    }

    @Override
    public NodeComponent getNodeComponent() {
        return shader;
    }

    @Override
    public void setNodeComponent(NodeComponent node) {
        if (node != null) {
            super.setSceneGraphObject(node);
            Object shader = node;
            getshaderData(shader);
            isNodeDataDirty = true;
        }
    }

    public void getshaderData(Object shader) {
    }

    @Override
    protected boolean activating() {
        LOGGER.debug("activating():" + getName());
        // Both activation directions mark the arguments dirty so the next scene graph update
        // pushes them again; activating returns true and deactivating false, as in the root
        // element.
        isNodeDataDirty = true;
        return true;
    }

    @Override
    protected boolean deactivating() {
        LOGGER.debug("deactivating():" + getName());
        isNodeDataDirty = true;
        return false;
    }

    /**
     * Retriving used Shader class.
     *
     * @return the shader
     */
    public Shader getShader() {
        return shader;
    }
}
