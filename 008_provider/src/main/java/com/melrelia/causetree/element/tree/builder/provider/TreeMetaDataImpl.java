/*
 * Holds a tree's project home folder and converts file paths against it in both directions. A
 * relative path is resolved under the home, and an absolute path is turned into a path relative to
 * the home. copy returns a new holder with the same home.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.causetree.element.tree.api.TreeMetaData;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeMetaDataImpl implements TreeMetaData
{
  private final static Logger LOGGER = LoggerFactory.getLogger(TreeMetaDataImpl.class);
  /**
   * Set once in the constructor; every conversion is made against it.
   */
  private Path projectHome;

  public TreeMetaDataImpl(Path projectHome) {
    this.projectHome = projectHome;
  }

  //-----------------------------------------------------------------------------------------

  public Path getProjectHome() {
    return this.projectHome;
  }

  //-----------------------------------------------------------------------------------------

  public TreeMetaData copy() {
    return new TreeMetaDataImpl(this.projectHome);
  }

  //-----------------------------------------------------------------------------------------

  public Path getRelativePath(Path absoluteFileName) {
    return this.projectHome.relativize(absoluteFileName);
  }

  //-----------------------------------------------------------------------------------------

  public Path[] getAbsolutePathes(Path[] filePathArray) {
    // A null array is logged and answered with null, not with an empty array.
    if (filePathArray == null) {
      LOGGER.error("absolute file path array is null");
      return null;
    }
    Path[] pathes = new Path[filePathArray.length];
    for (int c = 0; c < filePathArray.length; c++)
      pathes[c] = getAbsolutePath(filePathArray[c]);
    return pathes;
  }

  //-----------------------------------------------------------------------------------------

  public Path getAbsolutePath(Path filePath) {
    // An absolute path is returned unchanged.
    if (filePath.isAbsolute())
      return filePath;

    String string = filePath.toString();
    // A leading slash or backslash on a path that isn't absolute, e.g. \data\x.csv on Windows, is
    // stripped so that the path resolves under the home and not under the drive root.
    if (string.startsWith("\\") || string.startsWith("/")) {

      string = string.substring(1);
      filePath = Paths.get(string);
    }
    // Example: home /p and data/x.csv give /p/data/x.csv.
    return this.projectHome.resolve(filePath);
  }

}
