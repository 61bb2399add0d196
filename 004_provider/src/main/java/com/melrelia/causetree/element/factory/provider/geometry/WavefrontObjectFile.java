package com.melrelia.causetree.element.factory.provider.geometry;

import com.melrelia.causetree.element.factory.provider.material.MaterialFile;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.j3d.geom.triangulation.Point3f;
import org.j3d.geom.triangulation.TexCoord2f;
import org.j3d.geom.triangulation.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a Wavefront OBJ file into shared vertex, texture and normal lists plus per-group index
 * lists, and writes them back. Setters rebuild the data for the current group; getters expand a
 * group's indices into flat float arrays.
 */
public class WavefrontObjectFile
{
    private static final Logger LOGGER = LoggerFactory.getLogger(WavefrontObjectFile.class);

    // The vertex list stores the list of coordinates that make up the model.
    private ArrayList<Point3f> verticesList;


    // The texture list stores the list of texture coordinates that make up the model.
    private ArrayList<TexCoord2f> texList;

    // The normal list stores the list of normal vectors that make up the model.
    private ArrayList<Vector3f> normList;


    // Stores, per group, the list of point indices from the file. Each index
    // of a point refers directly to the index of a coordinate in the vertex list.
    private Map<String, List<Integer>> verIdxListMap;

    // Stores, per group, the list of normal indices from the
    // file that correspond to the point indices.
    private Map<String, List<Integer>> normIdxListMap;

    /**
     * Stores, per group, the texture coordinate indices that correspond to the point indices.
     */
    private Map<String, List<Integer>> texIdxListMap;

    // Stores the number of indices contained in each face.
    private List<Integer> stripCounts;

    // Stores the smoothing group of each face, keyed by the face number.
    private Map<Integer, String> sGroups;

    // The current smoothing group that we're working on
    private String curSgroup;

    // The current group that we're working on
    private String curGroup;

    // The material name assigned to each group
    private Map<String, String> groupMaterials;

    // The name of the file that we're loading.
    private Path fileName;

    // A base directory of a loaded object
    private String baseDir;

    // object material data map read from loaded mtl file
    Map<String, MaterialFile.MaterialData> materialDataMap;

    // group names, "default" for the default group
    private List<String> partNameSet;


    /**
     * Create a new instance of the loader.
     */
    public WavefrontObjectFile(Path absolutGeometryFilePath)
    {
        fileName = absolutGeometryFilePath;
        // The path must have a parent directory; relative mtllib names are resolved against it.
        baseDir = absolutGeometryFilePath.toFile().getParentFile().getAbsolutePath();

        verticesList = new ArrayList<>();
        texList = new ArrayList<>();
        normList = new ArrayList<>();

        normIdxListMap = new HashMap<>();
        verIdxListMap = new HashMap<>();
        texIdxListMap = new HashMap<>();
        stripCounts = new ArrayList<>();
        sGroups = new HashMap<>();
        groupMaterials = new HashMap<>();

        // Faces read from the file and all setters store their indices under curGroup, which stays
        // "default" until a g line names another group.
        curGroup = "default";
        partNameSet = new ArrayList<>(3);
    }

    /**
     * Load the requested file, reading in the vertices, the normals, the texture coordinates,
     * the piece strips, the smoothing groups, and the coordinate indices.
     * @throws IOException If there is a problem with loading.
     */

    public synchronized void loadFile() throws IOException
    {
        // Keywords are matched after lowercasing by the tokenizer. Unknown keywords and lines
        // starting with '#' are not dispatched and are dropped by skipToNextLine below.
        BufferedReader  in = new BufferedReader(new FileReader(fileName.toFile()));
        try
        {
        ObjectFileParser parser = new ObjectFileParser(in);

        parser.getToken();
        while (parser.ttype != StreamTokenizer.TT_EOF)
        {
            if (parser.ttype == StreamTokenizer.TT_EOL)
                ;

            if (parser.ttype == StreamTokenizer.TT_WORD)
            {
                if (parser.sval.equals("v"))
                    readVertex(parser);
                else if (parser.sval.equals("vn"))
                    readNormal(parser);
                else if (parser.sval.equals("vt"))
                    readTexture(parser);
                else if (parser.sval.equals("f"))
                    readFace(parser);
                else if (parser.sval.equals("g"))
                    readPartName(parser);
                else if (parser.sval.equals("s"))
                    readSmoothingGroup(parser);
                else if (parser.sval.equals("usemtl"))
                    readMaterialName(parser);
                else if (parser.sval.equals("mtllib"))
                    loadMaterialFile(parser);

            }

            // Handlers already stop at the end of line, so this only consumes lines that were not
            // dispatched.
            parser.skipToNextLine();
            parser.getToken();
        }

        LOGGER.debug( new StringBuilder("read end, line ").append(parser.lineno()).toString());
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Read the group names of the requested file.
     * @throws IOException If there is a problem with loading.
     */
    public synchronized List<String> readGroupNames() throws IOException
    {
        BufferedReader  in = new BufferedReader(new FileReader(fileName.toFile()));
        try
        {
        ObjectFileParser parser = new ObjectFileParser(in);

        parser.getToken();
        while (parser.ttype != StreamTokenizer.TT_EOF)
        {
            if (parser.ttype == StreamTokenizer.TT_EOL)
                ;

            if (parser.ttype == StreamTokenizer.TT_WORD)
            {
                if (parser.sval.equals("g"))
                    readPartName(parser);
            }

            parser.skipToNextLine();
            parser.getToken();
        }

        LOGGER.debug( new StringBuilder("read end, line ").append(parser.lineno()).toString());
        }
        finally
        {
            in.close();
        }

        // Returns the live list, not a copy.
        return partNameSet;
    }

    //
// Internal function for reading in the material properties file name.
//
    private void loadMaterialFile(ObjectFileParser parser) throws IOException
    {

        String s = null;
        // File names keep their case; lowercase mode is switched back on before returning.
        parser.lowerCaseMode(false);

        do
        {

            // Reads up to the end of line, so when several names follow mtllib only the last word
            // is used.
            parser.getToken();
            if (parser.ttype == StreamTokenizer.TT_WORD)
                s = parser.sval;

        } while (parser.ttype != StreamTokenizer.TT_EOL && parser.ttype != StreamTokenizer.TT_EOF);

        String filename = Paths.get(baseDir, s).toString();

        LOGGER.debug( new StringBuilder(" material file name ").append(filename).toString());

        // The material file is loaded only if its normalized path stays inside the model
        // directory.
        if (isInsideBaseDir(filename))
        {
            MaterialFile  loader = new MaterialFile();
            loader.load(filename);

            materialDataMap = loader.getMaterialDataMap();
        }
        else
        {
            LOGGER.error(new StringBuilder("material file is outside of the model directory: ").append(filename).toString());
        }

        // Reset the lowerCaseMode property for the parser
        parser.lowerCaseMode(true);
        parser.skipToNextLine();
    }

    // true if the given file lies within the base directory of the loaded object
    private boolean isInsideBaseDir(String filename)
    {
        try
        {
            // normalize() resolves "..", so "a/../../x.mtl" ends up outside base and is rejected.
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(filename).toAbsolutePath().normalize();
            return target.startsWith(base);
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }

    /*
 * Internal function for reading in the part name.
 */
    private synchronized void readPartName(ObjectFileParser parser) throws IOException
    {
        // Remember the material of the group being left, so a new group with no usemtl of its own
        // inherits it.
        String curMat = groupMaterials.get(curGroup);

        parser.getToken();

        // A g line with no name, or one starting with a non-word token, returns to the "default"
        // group. Only the first name on the line is used.
        if(parser.ttype != StreamTokenizer.TT_WORD)
            curGroup = "default";
        else
            curGroup = parser.sval;

        if (!partNameSet.contains(curGroup))
            partNameSet.add(curGroup);

        if(groupMaterials.get(curGroup) == null)
            groupMaterials.put(curGroup, curMat);

        parser.skipToNextLine();


    }

    //
// Internal function for reading in the material property name and store it for the current group.
//
    private void readMaterialName(ObjectFileParser parser) throws IOException
    {
        parser.getToken();
        if (parser.ttype == StreamTokenizer.TT_WORD)
        {
            // The name is lowercased by the tokenizer before it is stored.
            groupMaterials.put(curGroup, parser.sval);

            LOGGER.debug( new StringBuilder("  Material Property ").append( parser.sval).append(" assigned to group ").append(curGroup).toString());
        }

        parser.skipToNextLine();
    }

    //
// Internal function for reading in the point XYZ values. This adds the
// point to the vertex list.
//
    private synchronized void readVertex(ObjectFileParser parser) throws IOException
    {
        Point3f  point = new Point3f();

        // Digits are word characters here, so getNumber parses sval. A fourth w component is
        // dropped by skipToNextLine.
        parser.getNumber();
        point.x = (float)parser.nval;

        parser.getNumber();
        point.y = (float)parser.nval;

        parser.getNumber();
        point.z = (float)parser.nval;

        parser.skipToNextLine();
        verticesList.add(point);
    }

    //
// Internal function for reading in the normal XYZ values. This adds the
// vector to the normal list.
//
    private synchronized void readNormal(ObjectFileParser parser) throws IOException
    {

        Vector3f  vector = new Vector3f();

        parser.getNumber();
        vector.x = (float)parser.nval;

        parser.getNumber();
        vector.y = (float)parser.nval;

        parser.getNumber();
        vector.z = (float)parser.nval;

        parser.skipToNextLine();
        normList.add(vector);
    }

    //
// Internal function for reading in the texture UV values. This adds the
// texture coordinates to the texture list.
//
    private synchronized void readTexture(ObjectFileParser parser) throws IOException
    {
        // Create  a new entry for the list.
        TexCoord2f  texCoord = new TexCoord2f();

        parser.getNumber();
        texCoord.x = (float)parser.nval;

        parser.getNumber();
        texCoord.y = (float)parser.nval;

        // An optional third texture component is dropped here.
        parser.skipToNextLine();
        texList.add(texCoord);
    }

    //
// Internal function for reading in the index of the current
// smoothing group. Don't forget that a value for the smoothing group
// of 0 is equivalent to 'off.'
//
    private void readSmoothingGroup(ObjectFileParser parser) throws IOException
    {
        // A numeric group such as "1" arrives as a word token; "off" is stored as "0". A non-word
        // token leaves curSgroup unchanged.
        parser.getToken();
        if (parser.ttype != StreamTokenizer.TT_WORD)
        {
            parser.skipToNextLine();
            return;
        }

        // If a smoothing group is 0, then no smoothing.
        if (parser.sval.equals("off"))
            curSgroup = "0";
        else
            curSgroup = parser.sval;

        LOGGER.debug(new StringBuilder( "  Smoothing group ").append( curSgroup).toString());

        parser.skipToNextLine();
    }

    //
// Internal function to read in a face: the vertex indices and any
// texture and normal indices, stored for the current group.
//
    private synchronized void readFace(ObjectFileParser parser) throws IOException
    {
        int  count = 0;

        parser.getToken();
        while (parser.ttype != StreamTokenizer.TT_EOL && parser.ttype != StreamTokenizer.TT_EOF)
        {
            // Put the token back so getNumber reads it as the vertex index.
            parser.pushBack();
            parser.getNumber();


            // OBJ indices are 1-based. A negative index counts back from the end of the list read
            // so far: with 10 vertices, "-1" gives -2 + 10 + 1 = 9, the last vertex.
            int index = (int)parser.nval - 1;

            // negative indices are relative to the end of the list
            if(index < 0)
                index = index + verticesList.size() + 1;

            List<Integer> verticesIdxList = null;

            if (verIdxListMap.containsKey(curGroup))
            {
                verticesIdxList = verIdxListMap.get(curGroup);
            }
            else
            {
                verticesIdxList = new ArrayList<>();
                verIdxListMap.put(curGroup, verticesIdxList);
            }

            verticesIdxList.add(index);

            parser.getToken();

            // '/' is an ordinary character, so "1/2/3" arrives as "1", '/', "2", '/', "3".
            if (parser.ttype == '/')
            {
                parser.getToken();
                // For "1//3" the token after the first slash is the second slash, so no texture
                // index is stored.
                if(parser.ttype == StreamTokenizer.TT_WORD)
                {
                    parser.pushBack();
                    parser.getNumber();
                    index = (int)parser.nval - 1;

                    if(index < 0)
                    {
                        index = index + texList.size() + 1;
                    }

                    List<Integer> texIdxList = null;

                    if (texIdxListMap.containsKey(curGroup))
                    {
                        texIdxList = texIdxListMap.get(curGroup);
                    }
                    else
                    {
                        texIdxList = new ArrayList<>();
                        texIdxListMap.put(curGroup, texIdxList);
                    }

                    texIdxList.add(index);

                    parser.getToken();

                }

                // The current token is the slash itself, so getNumber is called without a
                // pushBack.
                if (parser.ttype == '/') {
                    parser.getNumber();
                    index = (int)parser.nval - 1;

                    if(index < 0)
                    {
                        index = index + normList.size() + 1;
                    }

                    List<Integer> normIdxList = null;

                    if (normIdxListMap.containsKey(curGroup))
                    {
                        normIdxList = normIdxListMap.get(curGroup);
                    }
                    else
                    {
                        normIdxList = new ArrayList<>();
                        normIdxListMap.put(curGroup, normIdxList);
                    }

                    normIdxList.add(index);

                    parser.getToken();

                }
            }

            // Counts the vertices of this face, whatever its number of corners.
            count++;
        }

        // A face of more than three corners is split into a fan of triangles, since every reader
        // of the index lists takes three indices a triangle: "f 1 2 3 4" gives 1 2 3 and 1 3 4.
        for (Map<String, List<Integer>> idxListMap : List.of(verIdxListMap, texIdxListMap, normIdxListMap))
            triangulateFace(idxListMap.get(curGroup), count);

        // Face numbers run across all groups in file order. They are the positions in stripCounts.
        Integer faceNum = stripCounts.size();
        stripCounts.add(count);

        // Faces before the first s line get no smoothing-group entry.
        if (curSgroup != null)
            sGroups.put(faceNum, curSgroup);

        parser.skipToNextLine();
    }

    // Replaces the last count indices of the list by the triangles of their fan.
    private static void triangulateFace(List<Integer> idxList, int count)
    {
        if (idxList == null || count < 4 || idxList.size() < count)
            return;
        List<Integer> corners = idxList.subList(idxList.size() - count, idxList.size());
        List<Integer> triangles = new ArrayList<>();
        for (int c = 1; c < count - 1; c++)
            triangles.addAll(List.of(corners.get(0), corners.get(c), corners.get(c + 1)));
        corners.clear();
        idxList.addAll(triangles);
    }

    /**
     * Save the file.
     */
    public synchronized void saveFile() throws IOException
    {
        PrintWriter   dataStreamOut = null;

        try
        {
            // Overwrites the file this object was loaded from.
            dataStreamOut = new PrintWriter(new FileWriter(fileName.toFile()));

            // Add a header
            dataStreamOut.println("# WaveFront *.obj file (generated by modeler.example)");

            dataStreamOut.println(" ");

            // Push the group name
            dataStreamOut.println("g default");

            dataStreamOut.println(" ");
            // Push the vertex data
            for (Point3f point : verticesList)
            {
                dataStreamOut.print("v ");
                dataStreamOut.print(point.x);
                dataStreamOut.print(" ");
                dataStreamOut.print(point.y);
                dataStreamOut.print(" ");
                dataStreamOut.println(point.z);
            }

            dataStreamOut.println(" ");

            // Push the texture coordinate data
            for(TexCoord2f coord : texList)
            {
                dataStreamOut.print("vt ");
                dataStreamOut.print(coord.x);
                dataStreamOut.print(" ");
                dataStreamOut.println(coord.y);
            }

            dataStreamOut.println(" ");

            // Push the normals
            for (Vector3f vector : normList)
            {
                dataStreamOut.print("vn ");
                dataStreamOut.print(vector.x);
                dataStreamOut.print(" ");
                dataStreamOut.print(vector.y);
                dataStreamOut.print(" ");
                dataStreamOut.println(vector.z);
            }

            dataStreamOut.println(" ");

            // Push the index data
            for (String groupName : verIdxListMap.keySet()) {
                // All groups with faces are written under the single "g default" line above.
                List<Integer> texIdxList = texIdxListMap.get(groupName);
                List<Integer> normIdxList = normIdxListMap.get(groupName);
                List<Integer> verticesIdxList = verIdxListMap.get(groupName);

                // groups without texture or normal indices are written without them
                if (texIdxList == null)
                    texIdxList = new ArrayList<>();
                if (normIdxList == null)
                    normIdxList = new ArrayList<>();
                // "v", "v/t", "v//n" or "v/t/n", the forms readFace reads
                String texSlash = texIdxList.isEmpty() && normIdxList.isEmpty() ? "" : "/";
                String normSlash = normIdxList.isEmpty() ? "" : "/";

                // Every three indices are written as one triangle. The group's vertex index count
                // must be a multiple of 3. A non-empty texture or normal list must be at least as
                // long as the vertex list. Otherwise get() throws and the catch below ends the
                // write.
                for (int c = 0; c < verticesIdxList.size(); c = c + 3)
                {
                    dataStreamOut.print("f ");
                    // Stored indices are 0-based; the file format is 1-based.
                    dataStreamOut.print(verticesIdxList.get(c) + 1);
                    dataStreamOut.print(texSlash);
                    if (!texIdxList.isEmpty())
                        dataStreamOut.print(texIdxList.get(c) + 1);
                    dataStreamOut.print(normSlash);
                    if (!normIdxList.isEmpty())
                        dataStreamOut.print(normIdxList.get(c) + 1);
                    dataStreamOut.print(" ");
                    dataStreamOut.print(verticesIdxList.get(c + 1) + 1);
                    dataStreamOut.print(texSlash);
                    if (!texIdxList.isEmpty())
                        dataStreamOut.print(texIdxList.get(c + 1) + 1);
                    dataStreamOut.print(normSlash);
                    if (!normIdxList.isEmpty())
                        dataStreamOut.print(normIdxList.get(c + 1) + 1);
                    dataStreamOut.print(" ");
                    dataStreamOut.print(verticesIdxList.get(c+2) + 1);
                    dataStreamOut.print(texSlash);
                    if (!texIdxList.isEmpty())
                        dataStreamOut.print(texIdxList.get(c + 2) + 1);
                    dataStreamOut.print(normSlash);
                    if (!normIdxList.isEmpty())
                        dataStreamOut.print(normIdxList.get(c + 2) + 1);
                    dataStreamOut.println(" ");
                }
                dataStreamOut.println(" ");
            }
            if (dataStreamOut.checkError())
                throw new IOException("write error on '" + fileName + "'");
        }
        catch (Exception ex)
        {
            // Errors are logged and rethrown, so the caller learns the file may be partly written.
            LOGGER.error("Exception: ",ex);
            throw new IOException(ex);
        }
        finally
        {
            if (dataStreamOut != null)
                dataStreamOut.close();
        }
    }

    /**
     * Get the bounding box of the vertices of this file.
     *
     * @return The minimum and the maximum corner.
     */
    public synchronized Point3f[] getBounds()
    {
        Point3f[]   limit = new Point3f[2];

        // Start from inverted extremes so the first vertex replaces them. With no vertices the
        // result is MAX_VALUE for the minimum and -MAX_VALUE for the maximum.
        limit[0] = new Point3f();
        limit[0].x = Float.MAX_VALUE;
        limit[0].y = Float.MAX_VALUE;
        limit[0].z = Float.MAX_VALUE;

        limit[1] = new Point3f();
        limit[1].x = -Float.MAX_VALUE;
        limit[1].y = -Float.MAX_VALUE;
        limit[1].z = -Float.MAX_VALUE;

        for (int i = 0; i < verticesList.size(); i++)
        {
            Point3f cur_vtx = verticesList.get(i);

            if (cur_vtx.x < limit[0].x) limit[0].x = cur_vtx.x;
            if (cur_vtx.x > limit[1].x) limit[1].x = cur_vtx.x;
            if (cur_vtx.y < limit[0].y) limit[0].y = cur_vtx.y;
            if (cur_vtx.y > limit[1].y) limit[1].y = cur_vtx.y;
            if (cur_vtx.z < limit[0].z) limit[0].z = cur_vtx.z;
            if (cur_vtx.z > limit[1].z) limit[1].z = cur_vtx.z;
        }

        return limit;
    }

    // true if length is not a multiple of divisor
    private boolean isOdd(int length, int divisor)
    {
        // 7 / 3 = 2.333 is not whole, so the result is true; 9 / 3 = 3.0 gives false.
        double part = (double) length / (double) divisor;
        if (Math.abs(Math.floor(part) - part) > 1.0E-07D)
            return true;
        return false;
    }

    /**
     * Get the vertices that make up this file.
     *
     * @return The list of vertices from the file.
     */
    public synchronized float[] getVertices(String group)
    {
        List<Integer> verticesIdxList = verIdxListMap.get(group);

        if(verticesIdxList == null || verticesIdxList.isEmpty())
        {
            LOGGER.error("vertex index list is null or empty");
            return null;
        }

        // One point per index, three floats each: 6 indices give 18 floats, repeating shared
        // vertices.
        float[] vertices = new float[verticesIdxList.size() * 3];

        Point3f point = null;
        int indexCoords = 0;
        int v = 0;

        for (int i = 0; i < verticesIdxList.size(); i++)
        {
            indexCoords = verticesIdxList.get(i);
            point = verticesList.get(indexCoords);

            vertices[v++] =  point.x;
            vertices[v++] =  point.y;
            vertices[v++] =  point.z;
        }

        return vertices;
    }


    /**
     * Get the indexed vertices that make up this file.
     *
     * @return The list of indexed vertices from the file.
     */
    public synchronized float[] getIndexedVertices()
    {
        // Returns the shared vertex list in stored order without expanding any group's indices.
        if(verticesList.isEmpty())
        {
            LOGGER.error("vertex list is null");
            return null;
        }

        float[] vertices = new float[verticesList.size() * 3];
        Point3f point = null;
        int v = 0;

        for (int i = 0; i < verticesList.size(); i++)
        {
            point = verticesList.get(i);

            vertices[v++] =  point.x;
            vertices[v++] =  point.y;
            vertices[v++] =  point.z;
        }

        return vertices;
    }

    /**
     * Set the RAW vertices of the current group, building the vertex list
     * without duplicates and the matching index list.
     */
    public synchronized void setVertexes(float[] vertexes)
    {
        if (vertexes == null)
        {
            LOGGER.error("vertex array is null");
            return;
        }

        if (isOdd(vertexes.length, 3))
        {
            LOGGER.error("verexes length is not a multiple of 3");
            return;
        }

        // Replaces the vertex list shared by every group, not only the current one.
        verticesList = new ArrayList<>(vertexes.length/3);
        List<Integer> verticesIdxList = new ArrayList<>();

        for (int i = 0, c = 0; c < vertexes.length; c = c + 3, i++)
        {
            Point3f point = new Point3f();

            point.x = vertexes[c];
            point.y = vertexes[c + 1];
            point.z = vertexes[c + 2];

            boolean found = false;
            int v = 0;
            for (Point3f listPoint : verticesList) {
                if (listPoint.equals(point))
                {
                    LOGGER.info(new StringBuilder("verticesIdxList added: ").append(i).append(", list: ").append(v).append(", point: ").append(point.toString()).append(" founded").toString());
                    found = true;
                    break;
                }
                v++;
            }

            if (!found)
            {
                verticesList.add(point);
                LOGGER.info(new StringBuilder("verticesIdxList added: ").append(i).append(", list: ").append(v).append(", verticesList added point: ").append(point.toString()).toString());
            }

            // v is the position of the match, or the old list size when the point was new, which
            // is its index after the add. For example, [0,0,0, 1,0,0, 0,0,0] gives two points and
            // indices [0, 1, 0].
            verticesIdxList.add(v);
        }

        verIdxListMap.put(curGroup, verticesIdxList);
    }


    /**
     * Add the indexed vertices to the vertex list.
     */
    public synchronized void setIndexedVertexes(float[] vertexes)
    {
        if (vertexes == null)
        {
            LOGGER.error("indexed vertex array is null");
            return;
        }

        Point3f point = null;

        // The length must be a multiple of 3, or reading i + 1 or i + 2 throws. Points are
        // appended to the existing list.
        for (int i = 0; i < vertexes.length; i = i + 3)
        {
            point = new Point3f();

            point.x = vertexes[i];
            point.y = vertexes[i + 1];
            point.z = vertexes[i + 2];

            verticesList.add(point);
            // (i + 1) / 3 is the point's number in this call: i = 0 gives 0 and i = 3 gives 1.
            LOGGER.info(new StringBuilder("verticesList added: ").append((i + 1) /3).append(", verticesList added point: ").append(point.toString()).toString());
        }
    }

    /**
     * Get the normals for this file.
     *
     * @return The list of normals from the file.
     */
    public synchronized float[] getNormals(String group)
    {
        List<Integer> normIdxList = normIdxListMap.get(group);

        if (normIdxList == null || normIdxList.isEmpty())
        {
            LOGGER.error("normals index list is null or empty");
            return null;
        }

        float[] normals = new float[normIdxList.size() * 3];
        Vector3f vector = null;
        int indexNorm = 0;
        int n = 0;

        for (int i = 0; i < normIdxList.size(); i++) {
            indexNorm = normIdxList.get(i);
            vector = normList.get(indexNorm);

            normals[n++] = vector.x;
            normals[n++] = vector.y;
            normals[n++] = vector.z;
        }


        return normals;
    }

    /**
     * Set the normals of the current group, building the normal list
     * without duplicates and the matching index list.
     */
    public synchronized void setNormals(float[] normals)
    {
        if (normals == null)
        {
            LOGGER.error("normals array is null");
            return;
        }

        if (isOdd(normals.length, 3))
        {
            LOGGER.error("normals length is not a multiple of 3");
            return;
        }

        // Vertex indices for the current group must be set first.
        if(verIdxListMap.get(curGroup) == null || verIdxListMap.get(curGroup).isEmpty())
        {
            LOGGER.error("indices array is not set");
            return;
        }

        // Sized for one normal index per vertex index.
        List<Integer> normIdxList = new ArrayList<>(verIdxListMap.get(curGroup).size());
        normList = new ArrayList<>(normals.length / 3);

        for(int i = 0, c = 0; c < normals.length; c = c + 3, i++)
        {
            Vector3f vector = new Vector3f();

            vector.x = normals[c];
            vector.y = normals[c + 1];
            vector.z = normals[c + 2];

            boolean found = false;
            int v = 0;
            for (Vector3f listVector : normList) {
                if (listVector.equals(vector))
                {
                    LOGGER.info(new StringBuilder("normIdxList added: ").append(i).append(", list: ").append(v).append(", vector: ").append(vector.toString()).append(" founded").toString());
                    found = true;
                    break;
                }
                v++;
            }

            if (!found)
            {
                normList.add(vector);
                LOGGER.info(new StringBuilder("normIdxList added: ").append(i).append(", list ").append(v).append(", normList added vector: ").append(vector.toString()).toString());
            }

            normIdxList.add(v);
        }

        // Dedupe can leave the list shorter than the capacity reserved above.
        normList.trimToSize();
        normIdxListMap.put(curGroup, normIdxList);
    }

    /**
     * Get the texture coordinates for this file.
     *
     * @return The list of texture coordinates from the file.
     */
    public synchronized float[][] getTextureCoords(String group)
    {
        List<Integer> texIdxList = texIdxListMap.get(group);

        if(texIdxList == null || texIdxList.isEmpty())
        {
            LOGGER.error("texture index list is null or empty");
            return null;
        }

        float[] texCoords = new float[texIdxList.size() * 2];
        TexCoord2f texCoord = null;
        int indexTex = 0;
        int t = 0;

        for (int c = 0; c < texIdxList.size(); c++)
        {
            indexTex = texIdxList.get(c);
            texCoord = texList.get(indexTex);

            texCoords[t++] =  texCoord.x;
            texCoords[t++] =  texCoord.y;
        }

        // Wrapped as a single texture coordinate set.
        float[][] texCoordsArray = new float[1][];
        texCoordsArray[0] = texCoords;

        return  texCoordsArray;
    }

    /**
     * Get the indexed texture coordinates for this file.
     *
     * @return The list of indexed texture coordinates from the file.
     */
    public synchronized float[]  getIndexedTextureCoords()
    {
        // Returns null without logging when there are no texture coordinates.
        if (texList.isEmpty())
        {
            return null;
        }

        float[]  texCoords = new float[texList.size() * 2];
        TexCoord2f texCoord = null;
        int t = 0;

        for (int i = 0; i < texList.size(); i++)
        {
            texCoord = texList.get(i);

            texCoords[t++] =  texCoord.x;
            texCoords[t++] =  texCoord.y;
        }

        return texCoords;
    }

    /**
     * Set the texture coordinates for this file.
     *
     */
    public synchronized void setTexCoords(float[] coords)
    {
        if (coords == null)
        {
            LOGGER.error("texture coordinate array is null");
            return;
        }

        if (isOdd(coords.length, 2))
        {
            LOGGER.error("texture coordinates length is not a multiple of 2");
            return;
        }

        ArrayList<Integer> texIdxList = new ArrayList<>();
        texList = new ArrayList<>(coords.length / 2);

        for (int c = 0; c < coords.length; c = c + 2)
        {
            TexCoord2f texCoord = new TexCoord2f();

            texCoord.x = coords[c];
            texCoord.y = coords[c + 1];

            boolean found = false;
            int v = 0;
            for (TexCoord2f lisTexCoord : texList) {
                if (lisTexCoord.equals(texCoord)) {
                    texIdxList.add(v);
                    LOGGER.info(new StringBuilder("texIdxList added: ").append(v).append(", texCoord: ").append(texCoord.toString()).append(" founded").toString());
                    found = true;
                    break;
                }
                v++;
            }

            if (!found) {
                texIdxList.add(v);
                texList.add(texCoord);
                LOGGER.info(new StringBuilder("texIdxList added: ").append(v).append(", texList added texCoord: ").append(texCoord.toString()).toString());
            }
        }

        texIdxListMap.put(curGroup, texIdxList);
    }


    /**
     * Set the indices.
     *
     */
    public synchronized void setIndeces(int[] indices)
    {
        if (indices == null)
        {
            LOGGER.error("indeces array is null");
            return;
        }

        // Indices are stored as given. getVertices reads them as 0-based positions in the vertex
        // list, and saveFile adds 1.
        List<Integer> verticesIdxList = new ArrayList<>(indices.length);

        for (int v = 0; v < indices.length; v++)
        {
            verticesIdxList.add(indices[v]);
            LOGGER.info(new StringBuilder("verticesIdxList added: ").append(v).append(", added indice: ").append(indices[v]).toString());
        }

        verIdxListMap.put(curGroup, verticesIdxList);
    }



    /**
     * Get the indices.
     *
     */
    public synchronized int[] getIndices(String curGroup)
    {
        List<Integer> verticesIdxList = verIdxListMap.get(curGroup);
        // The group must have vertex indices, or toArray on the null list throws
        // NullPointerException.
        return PrimitivObjectArrayConverter.convertIntegerArray(verticesIdxList.toArray(new Integer[verticesIdxList.size()]));
    }


    public Map<String, String > getGroupMaterials()
    {
        // Returns the live map; changes by the caller affect this object.
        return groupMaterials;
    }


    public Map<String, MaterialFile.MaterialData> getMaterialDataMap() {
        return materialDataMap;
    }

    @Override
    public int hashCode() {
        // Based only on the file path.
        return fileName.hashCode();
    }


    // ------------------------------------------------------------
//
// Provide a ObjectFileParser class that can parse the body of the
// file into individual words and numbers.
//
// Extend the StreamTokenizer class, which has the ability to parse
// text input into individual words and numbers, where it defines
// the syntax of what a word and number look like. Modify the parser
// by restructuring it according to the specifications of a Wavefront
// object file.
//
    private static class ObjectFileParser extends StreamTokenizer {

        private static final char BACKSLASH = '\\';

        // ---------------------------------------------------------------
        //
        // Internal job of the constructor: call the StreamTokenizer
        // constructor, then set up the syntax table by resetting it,
        // then setting up all the valid characters, then setting the
        // commenting character.
        //
        // ---------------------------------------------------------------

        ObjectFileParser(Reader reader) {
            super(reader);
            setup();
        }

        // ---------------------------------------------------------------
        //
        // Internal function to reset the tokenizer and prepare it to
        // accept the OBJ file format. Treat all strings as a single word,
        // but be aware of certain special characters that are needed to
        // parse the file.
        //
        // ---------------------------------------------------------------
        void setup() {
            // After resetSyntax no character is numeric, so numbers come back as words and are
            // parsed in getNumber.
            resetSyntax();

            // The end of line character is significant in OBJ files...
            eolIsSignificant(true);
            // Lowercases every word token, including group and material names.
            lowerCaseMode(true);

            // Assign the characters that represent a word...
            wordChars('!', '~');

            // Exclude special characters...
            commentChar('!');
            // '!' was made a comment character just above, overriding its word status. Line breaks
            // must be whitespace for eolIsSignificant to return TT_EOL for them; "\r\n" yields one
            // TT_EOL.
            whitespaceChars(' ', ' ');
            whitespaceChars('\n', '\n');
            whitespaceChars('\r', '\r');
            whitespaceChars('\t', '\t');

            // Define some special characters that are read as single tokens
            ordinaryChar('#');
            // '#', '/' and '\' arrive as single-character tokens. A '#' is not a word, so loadFile
            // skips the rest of that line.
            ordinaryChar('/');
            ordinaryChar(BACKSLASH);
        }

        // ---------------------------------------------------------------
        //
        // Internal function to read in what might be a single word.
        // A backslash at the end of a line continues the line, so it
        // and the following end of line are skipped.
        //
        // ---------------------------------------------------------------
        void getToken() throws IOException {

            try {
                boolean done = false;
                int t;

                do {
                    t = nextToken();
                    // A backslash followed by the end of line continues the line. Both are skipped
                    // and reading resumes on the next line. A backslash followed by any other
                    // token is dropped and that token is returned.
                    if (t == BACKSLASH) {
                        t = nextToken();
                        if (ttype != StreamTokenizer.TT_EOL)
                            done = true;
                    } else
                        done = true;
                } while (!done);
            } catch (IOException e) {
                // Rethrown with the current line number added.
                throw new IOException("IO error on line " + lineno() +
                        ": " + e.getMessage());
            }
        }

        // ---------------------------------------------------------------
        //
        // Internal function to skip over the rest of the line when it
        // needs to be skipped over. Just continue reading tokens until
        // we read the End of Line.
        //
        // ---------------------------------------------------------------
        void skipToNextLine() throws IOException {
            // Stops at TT_EOL, or at TT_EOF when the input ends without a final line break.
            while (ttype != StreamTokenizer.TT_EOL && ttype != StreamTokenizer.TT_EOF)
                getToken();
        }

        // ---------------------------------------------------------------
        //
        // Internal function to read in a single float value. Check for
        // the appropriate kind of token.
        //
        // ---------------------------------------------------------------
        void getNumber() throws IOException {

            try {
                getToken();
                // Numbers must be word tokens; a '/' or end of line here is reported as an error.
                if (ttype != TT_WORD) {
                    throw new IOException("Expected number " +
                            "on line " + lineno());
                }
                nval = Double.valueOf(sval).doubleValue();
            } catch (NumberFormatException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    public static FloatBuffer makeFloatBuffer(float[] arr)
    {
        // A direct buffer with 4 bytes per float: 6 floats take 24 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
        // Native byte order keeps the floats readable by native code.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        // Rewind after put so readers start at the first float.
        fb.position(0);
        return fb;
    }
}
