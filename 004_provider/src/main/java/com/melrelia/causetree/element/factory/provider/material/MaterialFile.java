/*
 * Reads an MTL-style text file into a map from material name to MaterialData, using a
 * StreamTokenizer and a small state machine. A keyword sets part, and the numbers or word that
 * follow on the same line go into the current MaterialData, with pos stepping through the three
 * colour channels. A line end resets part, so the next keyword decides again. The map, the current
 * record, part and pos are fields kept between load calls, so loading a second file adds to the
 * same map. Both public methods are synchronized on the instance.
 */
package com.melrelia.causetree.element.factory.provider.material;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Klasse für 3d Materiale
 * <p/>
 */
public class MaterialFile {

    /**
     * Keyed by the word after newmtl; a repeated name replaces the earlier record.
     */
    private Map<String, MaterialData> materialDataMap;


    /**
     * The record that receives values; it is replaced at each newmtl and is the same object stored
     * under the name.
     */
    private MaterialData materialData;

    /**
     * Parser state: -1 ignore, 0 expecting the name after newmtl, 1 Ka, 2 Kd, 3 Ks, 4 d, 5 Ns, 6
     * map_Kd.
     */
    private int part = -1;

    /**
     * Next channel index for colour triples. It is not cleared at a line end but wraps once above
     * 2: after "Ka 0.2 0.3 0.4" it is 3, and the first Kd number resets it to 0 before writing.
     */
    private int pos = 0;

    public MaterialFile() {
        materialDataMap = new HashMap<String, MaterialData>();
    }

    public synchronized  Map<String, MaterialData> getMaterialDataMap() {
        return materialDataMap;
    }

    /**
     * looad mtl file from disk at filepath
     * @param filepath
     * @throws IOException
     */
    public synchronized void load(String filepath) throws IOException {

        String sval = null;
        float nval = 0;

        BufferedReader br = new BufferedReader(new FileReader(filepath));
        try {
        StreamTokenizer st = new StreamTokenizer(br);

        // Line ends must be significant, because otherwise part would never reset and, after
        // newmtl, every later word would be put into the map as a name.
        st.commentChar('#');
        st.eolIsSignificant(true);
        st.wordChars('_', 'z');
        // Slash is part of a word so texture paths with subdirectories stay whole.
        st.ordinaryChar('/');
        // The preceding ordinaryChar call first removes the comment role StreamTokenizer gives '/'
        // by default, which would otherwise drop the rest of the line at a slash.
        st.wordChars('/', '/');

        do {
            st.nextToken();
            if (st.ttype == StreamTokenizer.TT_WORD) {
                sval = st.sval;

                if(sval.equals("newmtl")) {
                    part = 0;
                    materialData = new MaterialData();
                } else if(part == 0) {
                    // The record is stored before its values are read; later lines fill the same
                    // object through the map.
                    materialDataMap.put(sval, materialData);
                }
                else if(sval.equals("Ka")) {
                    part = 1;
                } else if(sval.equals("Kd")) {
                    part = 2;
                } else if(sval.equals("Ks")) {
                    part = 3;
                } else if(sval.equals("d")) {
                    part = 4;
                } else if(sval.equals("Ns")) {
                    part = 5;
                } else if(sval.equals("map_Kd")) {
                    part = 6;
                } else if(part == 6) {
                    // part stays 6 until the line ends, so the last word on a map_Kd line becomes
                    // the texture name.
                    materialData.setTextureName(sval);
                }

            } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
                nval = (float)st.nval;

                if(pos > 2) {
                    pos = 0;
                }

                if(part == 1) {
                    materialData.setAmbient(pos, nval);
                    ++pos;
                } else if(part == 2) {
                    materialData.setDiffuse(pos, nval);
                    ++pos;
                } else if(part == 3) {
                    materialData.setSpecular(pos, nval);
                    ++pos;
                } else if(part == 4) {
                    // d and Ns take a single number each and reset pos for the next triple.
                    materialData.setAlpha(nval);
                    pos = 0;
                } else if(part == 5) {
                    materialData.setShininess(nval);
                    pos = 0;
                }

            } else if (st.ttype == StreamTokenizer.TT_EOL) {
                part = -1;
            }
        } while (st.ttype != StreamTokenizer.TT_EOF);

        } finally {
            // The reader is closed even when parsing throws.
            br.close();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Klasse für Materialdaten
     * <p/>
     */
    public static class MaterialData {
        /** texture file name */
        private String textureName;

        /** ambient values */
        private float[] ambient = new float[3];
        /** diffuse values */
        private float[] diffuse = new float[3];
        /** specular values */
        private float[] specular = new float[3];
        /** alpha value */
        private float alpha;
        /** shininess value */
        private float shininess;

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        public String getTextureName() {
            return textureName;
        }

        public void setTextureName(String textureName) {
            this.textureName = textureName;
        }

        /**
         * The getters return the live arrays, so changes through them alter the stored record.
         */
        public float[] getAmbient() {
            return ambient;
        }

        /**
         * pos must lie between 0 and 2; load keeps it there by wrapping.
         */
        public void setAmbient(int pos, float nval) {
            this.ambient[pos] = nval;
        }

        public float[] getDiffuse() {
            return diffuse;
        }

        public void setDiffuse(int pos, float nval) {
            this.diffuse[pos] = nval;
        }

        public float[] getSpecular() {
            return specular;
        }

        public void setSpecular(int pos, float nval) {
            this.specular[pos] = nval;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public float getShininess() {
            return shininess;
        }

        public void setShininess(float shininess) {
            this.shininess = shininess;
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("material:\n");
            sb.append(" #-> texture name: " + textureName + "\n");
            sb.append(" #-> ambient: " + Arrays.toString(ambient) + "\n");
            sb.append(" #-> diffuse: " + Arrays.toString(diffuse) + "\n");
            sb.append(" #-> specular: " + Arrays.toString(specular) + "\n");
            sb.append(" #-> alpha: " + alpha + "\n");
            sb.append(" #-> shininess: " + shininess + "\n");

            return sb.toString();
        }
    }

}
