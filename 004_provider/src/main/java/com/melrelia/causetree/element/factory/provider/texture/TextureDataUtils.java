/*
 * Translates texture settings between three forms: key strings such as "base-level-linear",
 * integer selection indices whose order matches the human-readable arrays, and integer values
 * passed to the graphics layer, including the OpenGL wrap constants noted beside them. Parsing
 * goes string to selection (getMagFilter and its siblings), then selection to graphics value
 * (getGLMagFilter and its siblings); the getSelectionFromGL methods invert that second step, and
 * the AsString methods turn a selection or a graphics value back into a key string. No lookup
 * throws on an unknown value: each logs an error and returns -1 or null. All members are static
 * and the class holds no mutable state; the last three methods derive a format code from a
 * BufferedImage type, a texture format from a TextureSource, and a mode level from a mip-map flag.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.valuebundle.core.VName;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.j3d.aviatrix3d.TextureSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureDataUtils
{

	private static final Logger LOGGER = LoggerFactory.getLogger( TextureDataUtils.class );


	public static final VName MAG_FILTER = AElement.buildValueName( "mag-filter" );

	/**
	 * Key strings for magnification filters, written in hyphenated lower case; getMagFilter and
	 * getMagFilterAsString map them to and from selection indices 0 to 6 in the order declared
	 * here.
	 */
	private static final String MAGFILTER_FASTEST = "fastest";
	private static final String MAGFILTER_BASE_LEVEL_LINEAR = "base-level-linear";
	private static final String MAGFILTER_BASE_LEVEL_POINT = "base-level-point";
	private static final String MAGFILTER_LINEAR_DETAIL = "linear-detail";
	private static final String MAGFILTER_LINEAR_DETAIL_ALPHA = "linear-detail-alpha";
	private static final String MAGFILTER_LINEAR_DETAIL_RGB = "linear-detail-rgb";
	private static final String MAGFILTER_NICEST = "nicest";

	/**
	 * Display labels in selection-index order, so magFilterStringArray[3] is the label for index
	 * 3, "linear detail", whose key is MAGFILTER_LINEAR_DETAIL; reordering either list breaks that
	 * pairing.
	 */
	public static final String[] magFilterStringArray = new String[]{ "fastest", "base level linear", "base level point", "linear detail", "linear detail alpha", "linear detail RGB", "nicest" };

	public static final VName MIN_FILTER = AElement.buildValueName( "min-filter" );

	/**
	 * Minification filter keys for selection indices 0 to 5, used by getMinFilter and
	 * getMinFilterAsString.
	 */
	private static final String MINFILTER_FASTEST = "fastest";
	private static final String MINFILTER_BASE_LEVEL_LINEAR = "base-level-linear";
	private static final String MINFILTER_BASE_LEVEL_POINT = "base-level-point";
	private static final String MINFILTER_MULTI_LEVEL_LINEAR = "multi-level-linear";
	private static final String MINFILTER_MULTI_LEVEL_POINT = "multi-level-point";
	private static final String MINFILTER_NICEST = "nicest";

	/**
	 * Labels at the same positions as the min-filter selection indices, so minFilterStringArray[3]
	 * is "multi level linear".
	 */
	public static final String[] minFilterStringArray = new String[]{ "fastest", "base level linear", "base level point", "multi level linear", "multi level point", "nicest" };

	public static final VName BOUNDARY_MODE_S = AElement.buildValueName( "boundary-mode-s" );
	public static final VName BOUNDARY_MODE_T = AElement.buildValueName( "boundary-mode-t" );

	/**
	 * Wrap-mode keys shared by the S and T methods; indices 0 to 4 follow this declaration order
	 * and boundaryModeStringArray.
	 */
	private static final String BM_CLAMP = "clamp";
	private static final String BM_CLAMP_TO_BOUNDARY = "clamp-to-boundary";
	private static final String BM_CLAMP_TO_EDGE = "clamp-to-edge";
	private static final String BM_MIRRORED_REPEAT = "mirrored-repeat";
	private static final String BM_WRAP = "wrap";

	public static final String[] boundaryModeStringArray = new String[]{ "clamp", "clamp to boundary", "clamp to edge", "mirrored repeat", "wrap" };

	public static final VName BLEND_COLOR = AElement.buildValueName( "blend-color" );


	/**
	 * Parses a magnification key into its selection index by exact, case-sensitive comparison, so
	 * "Nicest" or " nicest" is not recognised; a null argument throws NullPointerException from
	 * equals.
	 */
	public static int getMagFilter( String valueMagFilter )
	{
		// Stays -1 when no key matches, and that -1 is what callers receive for bad input.
		int magFilter = -1;

		if ( valueMagFilter.equals( MAGFILTER_FASTEST ) )
		{
			magFilter = 0;
		}
		else if ( valueMagFilter.equals( MAGFILTER_BASE_LEVEL_LINEAR ) )
		{
			magFilter = 1;
		}
		else if ( valueMagFilter.equals( MAGFILTER_BASE_LEVEL_POINT ) )
		{
			magFilter = 2;
		}
		else if ( valueMagFilter.equals( MAGFILTER_LINEAR_DETAIL ) )
		{
			magFilter = 3;
		}
		else if ( valueMagFilter.equals( MAGFILTER_LINEAR_DETAIL_ALPHA ) )
		{
			magFilter = 4;
		}
		else if ( valueMagFilter.equals( MAGFILTER_LINEAR_DETAIL_RGB ) )
		{
			magFilter = 5;
		}
		else if ( valueMagFilter.equals( MAGFILTER_NICEST ) )
		{
			magFilter = 6;
		}
		else
		{
			LOGGER.error( "unknown mag filter '" + valueMagFilter + "'" );
		}

		return( magFilter );
	}

	/**
	 * Parses a minification key into index 0 to 5; for example "multi-level-point" yields 4, and
	 * anything unmatched is logged and yields -1.
	 */
	public static int getMinFilter( String valueMinFilter )
	{
		int minFilter = -1;

		if ( valueMinFilter.equals( MINFILTER_FASTEST ) )
		{
			minFilter = 0;
		}
		else if ( valueMinFilter.equals( MINFILTER_BASE_LEVEL_LINEAR ) )
		{
			minFilter = 1;
		}
		else if ( valueMinFilter.equals( MINFILTER_BASE_LEVEL_POINT ) )
		{
			minFilter = 2;
		}
		else if ( valueMinFilter.equals( MINFILTER_MULTI_LEVEL_LINEAR ) )
		{
			minFilter = 3;
		}
		else if ( valueMinFilter.equals( MINFILTER_MULTI_LEVEL_POINT ) )
		{
			minFilter = 4;
		}
		else if ( valueMinFilter.equals( MINFILTER_NICEST ) )
		{
			minFilter = 5;
		}
		else
		{
			LOGGER.error( "unknown min filter '" + valueMinFilter + "'" );
		}

		return( minFilter );
	}

	/**
	 * Parses a wrap-mode key for the S axis; for example "mirrored-repeat" yields 3, and an
	 * unknown string is logged and yields -1.
	 */
	public static int getBoundaryModeS( String valueBoundaryModeS )
	{
		int boundaryModeS = -1;

		if ( valueBoundaryModeS.equals( BM_CLAMP ) )
		{
			boundaryModeS = 0;
		}
		else if ( valueBoundaryModeS.equals( BM_CLAMP_TO_BOUNDARY ) )
		{
			boundaryModeS = 1;
		}
		else if ( valueBoundaryModeS.equals( BM_CLAMP_TO_EDGE ) )
		{
			boundaryModeS = 2;
		}
		else if ( valueBoundaryModeS.equals( BM_MIRRORED_REPEAT ) )
		{
			boundaryModeS = 3;
		}
		else if ( valueBoundaryModeS.equals( BM_WRAP ) )
		{
			boundaryModeS = 4;
		}
		else
		{
			LOGGER.error( "unknown boundary mode S '" + valueBoundaryModeS + "'" );
		}

		return( boundaryModeS );
	}

	/**
	 * Same parsing as getBoundaryModeS, differing only in the axis named in the log message.
	 */
	public static int getBoundaryModeT( String valueBoundaryModeT )
	{
		int boundaryModeT = -1;

		if ( valueBoundaryModeT.equals( BM_CLAMP ) )
		{
			boundaryModeT = 0;
		}
		else if ( valueBoundaryModeT.equals( BM_CLAMP_TO_BOUNDARY ) )
		{
			boundaryModeT = 1;
		}
		else if ( valueBoundaryModeT.equals( BM_CLAMP_TO_EDGE ) )
		{
			boundaryModeT = 2;
		}
		else if ( valueBoundaryModeT.equals( BM_MIRRORED_REPEAT ) )
		{
			boundaryModeT = 3;
		}
		else if ( valueBoundaryModeT.equals( BM_WRAP ) )
		{
			boundaryModeT = 4;
		}
		else
		{
			LOGGER.error( "unknown boundary mode T '" + valueBoundaryModeT + "'" );
		}

		return( boundaryModeT );
	}


	/**
	 * Reverse of getMagFilter: selection index to key string, so
	 * getMagFilterAsString(getMagFilter(s)) returns s for every known key.
	 */
	public static String getMagFilterAsString( int magFilter )
	{
		// Left null when the index is outside 0 to 6, which is how an unknown index reaches the
		// caller.
		String valueMagFilter = null;

		switch( magFilter )
		{
		case 0 :
			valueMagFilter = MAGFILTER_FASTEST;
			break;
		case 1 :
			valueMagFilter = MAGFILTER_BASE_LEVEL_LINEAR;
			break;
		case 2 :
			valueMagFilter = MAGFILTER_BASE_LEVEL_POINT;
			break;
		case 3 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL;
			break;
		case 4 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL_ALPHA;
			break;
		case 5 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL_RGB;
			break;
		case 6 :
			valueMagFilter = MAGFILTER_NICEST;
			break;
		default :
			LOGGER.error( "unknown mag filter" );
			break;
		}

		return( valueMagFilter );
	}

	/**
	 * Takes a graphics-layer magnification value rather than a selection, translates it with
	 * getSelectionFromGLMagFilter, then picks the key; for example 3 gives selection 1 and so
	 * "base-level-linear".
	 */
	public static String getGLMagFilterAsString( int magFilter )
	{
		String valueMagFilter = null;

		// An unrecognised value becomes -1 here, is logged once inside the translation, and is
		// logged again by the default branch below.
		int sel = getSelectionFromGLMagFilter( magFilter );
		switch( sel )
		{
		case 0 :
			valueMagFilter = MAGFILTER_FASTEST;
			break;
		case 1 :
			valueMagFilter = MAGFILTER_BASE_LEVEL_LINEAR;
			break;
		case 2 :
			valueMagFilter = MAGFILTER_BASE_LEVEL_POINT;
			break;
		case 3 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL;
			break;
		case 4 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL_ALPHA;
			break;
		case 5 :
			valueMagFilter = MAGFILTER_LINEAR_DETAIL_RGB;
			break;
		case 6 :
			valueMagFilter = MAGFILTER_NICEST;
			break;
		default :
			LOGGER.error( "unknown mag filter" );
			break;
		}

		return( valueMagFilter );
	}

	/**
	 * Selection index 0 to 5 to minification key; for example 5 gives "nicest", and any other
	 * value gives null.
	 */
	public static String getMinFilterAsString( int minFilter )
	{
		String valueMinFilter = null;

		switch( minFilter )
		{
		case 0 :
			valueMinFilter = MINFILTER_FASTEST;
			break;
		case 1 :
			valueMinFilter = MINFILTER_BASE_LEVEL_LINEAR;
			break;
		case 2 :
			valueMinFilter = MINFILTER_BASE_LEVEL_POINT;
			break;
		case 3 :
			valueMinFilter = MINFILTER_MULTI_LEVEL_LINEAR;
			break;
		case 4 :
			valueMinFilter = MINFILTER_MULTI_LEVEL_POINT;
			break;
		case 5 :
			valueMinFilter = MINFILTER_NICEST;
			break;
		default :
			LOGGER.error( "unknown min filter" );
			break;
		}

		return( valueMinFilter );
	}

	/**
	 * Graphics minification value to key through getSelectionFromGLMinFilter; for example 5 gives
	 * selection 3 and so "multi-level-linear".
	 */
	public static String getGLMinFilterAsString( int minFilter )
	{
		String valueMinFilter = null;

		int sel = getSelectionFromGLMinFilter( minFilter );
		switch( sel )
		{
		case 0 :
			valueMinFilter = MINFILTER_FASTEST;
			break;
		case 1 :
			valueMinFilter = MINFILTER_BASE_LEVEL_LINEAR;
			break;
		case 2 :
			valueMinFilter = MINFILTER_BASE_LEVEL_POINT;
			break;
		case 3 :
			valueMinFilter = MINFILTER_MULTI_LEVEL_LINEAR;
			break;
		case 4 :
			valueMinFilter = MINFILTER_MULTI_LEVEL_POINT;
			break;
		case 5 :
			valueMinFilter = MINFILTER_NICEST;
			break;
		default :
			LOGGER.error( "unknown min filter" );
			break;
		}

		return( valueMinFilter );
	}

	/**
	 * Selection index to wrap-mode key for S; the default branch logs the rejected index itself.
	 */
	public static String getBoundaryModeSAsString( int boundaryModeS )
	{
		String valueBoundaryModeS = null;

		switch( boundaryModeS )
		{
		case 0 :
			valueBoundaryModeS = BM_CLAMP;
			break;
		case 1 :
			valueBoundaryModeS = BM_CLAMP_TO_BOUNDARY;
			break;
		case 2 :
			valueBoundaryModeS = BM_CLAMP_TO_EDGE;
			break;
		case 3 :
			valueBoundaryModeS = BM_MIRRORED_REPEAT;
			break;
		case 4 :
			valueBoundaryModeS = BM_WRAP;
			break;
		default :
			LOGGER.error( "unknown boundary mode S: " + boundaryModeS );
			break;
		}

		return( valueBoundaryModeS );
	}

	/**
	 * Takes an OpenGL wrap constant; for example 33071 gives selection 2 and so "clamp-to-edge".
	 */
	public static String getGLBoundaryModeSAsString( int boundaryModeS )
	{
		String valueBoundaryModeS = null;

		int sel = getSelectionFromGLBoundaryModeS( boundaryModeS );
		switch( sel )
		{
		case 0 :
			valueBoundaryModeS = BM_CLAMP;
			break;
		case 1 :
			valueBoundaryModeS = BM_CLAMP_TO_BOUNDARY;
			break;
		case 2 :
			valueBoundaryModeS = BM_CLAMP_TO_EDGE;
			break;
		case 3 :
			valueBoundaryModeS = BM_MIRRORED_REPEAT;
			break;
		case 4 :
			valueBoundaryModeS = BM_WRAP;
			break;
		default :
			// The logged number is the GL value passed in, not the selection derived from it.
			LOGGER.error( "unknown boundary mode S: " + boundaryModeS );
			break;
		}

		return( valueBoundaryModeS );
	}

	/**
	 * Same mapping as getBoundaryModeSAsString for the T axis; its error log does not include the
	 * rejected value.
	 */
	public static String getBoundaryModeTAsString( int boundaryModeT )
	{
		String valueBoundaryModeT = null;

		switch( boundaryModeT )
		{
		case 0 :
			valueBoundaryModeT = BM_CLAMP;
			break;
		case 1 :
			valueBoundaryModeT = BM_CLAMP_TO_BOUNDARY;
			break;
		case 2 :
			valueBoundaryModeT = BM_CLAMP_TO_EDGE;
			break;
		case 3 :
			valueBoundaryModeT = BM_MIRRORED_REPEAT;
			break;
		case 4 :
			valueBoundaryModeT = BM_WRAP;
			break;
		default :
			LOGGER.error( "unknown boundary mode T" );
			break;
		}

		return( valueBoundaryModeT );
	}

	/**
	 * T-axis counterpart of getGLBoundaryModeSAsString; for example 10497 gives selection 4 and so
	 * "wrap".
	 */
	public static String getGLBoundaryModeTAsString( int boundaryModeT )
	{
		String valueBoundaryModeT = null;

		int sel = getSelectionFromGLBoundaryModeT( boundaryModeT );
		switch( sel )
		{
		case 0 :
			valueBoundaryModeT = BM_CLAMP;
			break;
		case 1 :
			valueBoundaryModeT = BM_CLAMP_TO_BOUNDARY;
			break;
		case 2 :
			valueBoundaryModeT = BM_CLAMP_TO_EDGE;
			break;
		case 3 :
			valueBoundaryModeT = BM_MIRRORED_REPEAT;
			break;
		case 4 :
			valueBoundaryModeT = BM_WRAP;
			break;
		default :
			LOGGER.error( "unknown boundary mode T" );
			break;
		}

		return( valueBoundaryModeT );
	}


	/**
	 * Converts a magnification selection into the graphics-layer value; the table is a permutation
	 * of 0 to 6, and getSelectionFromGLMagFilter undoes it exactly, so 4 maps to 6 and 6 maps back
	 * to 4.
	 */
	public static int getGLMagFilter( int magFilter )
	{
		// A -1 handed in from a failed getMagFilter also lands in the default branch, so the error
		// is logged a second time and -1 is passed on.
		int glMagFilter = -1;

		switch( magFilter )
		{
		case 0 :
			glMagFilter = 0;
			break;
		case 1 :
			glMagFilter = 3;
			break;
		case 2 :
			glMagFilter = 2;
			break;
		case 3 :
			glMagFilter = 4;
			break;
		case 4 :
			glMagFilter = 6;
			break;
		case 5 :
			glMagFilter = 5;
			break;
		case 6 :
			glMagFilter = 1;
			break;
		default :
			LOGGER.error( "unknown mag filter" );
			break;
		}

		return( glMagFilter );
	}

	/**
	 * Minification selection to graphics value, a permutation of 0 to 5 undone by
	 * getSelectionFromGLMinFilter; for example 3 maps to 5 and 5 maps back to 3.
	 */
	public static int getGLMinFilter( int minFilter )
	{
		int glMinFilter = -1;

		switch( minFilter )
		{
		case 0 :
			glMinFilter = 0;
			break;
		case 1 :
			glMinFilter = 3;
			break;
		case 2 :
			glMinFilter = 2;
			break;
		case 3 :
			glMinFilter = 5;
			break;
		case 4 :
			glMinFilter = 4;
			break;
		case 5 :
			glMinFilter = 1;
			break;
		default :
			LOGGER.error( "unknown min filter" );
			break;
		}

		return( glMinFilter );
	}

	/**
	 * Selection to OpenGL wrap constant for S, with each constant named in the comment beside it;
	 * -1 for indices outside 0 to 4.
	 */
	public static int getGLBoundaryModeS( int boundaryModeS )
	{
		int glBoundaryModeS = -1;

		switch( boundaryModeS )
		{
		case 0 :
			glBoundaryModeS = 10496; // GL_CLAMP
			break;
		case 1 :
			glBoundaryModeS = 33069; // GL_CLAMP_TO_BORDER
			break;
		case 2 :
			glBoundaryModeS = 33071; // GL_CLAMP_TO_EDGE
			break;
		case 3 :
			glBoundaryModeS = 33648; // GL_MIRRORED_REPEAT
			break;
		case 4 :
			glBoundaryModeS = 10497; // GL_REPEAT
			break;
		default :
			LOGGER.error( "unknown boundary mode S" );
			break;
		}

		return( glBoundaryModeS );
	}

	/**
	 * T-axis twin of getGLBoundaryModeS; the two tables must stay identical for the shared key
	 * strings to mean the same on both axes.
	 */
	public static int getGLBoundaryModeT( int boundaryModeT )
	{
		int glBoundaryModeT = -1;

		switch( boundaryModeT )
		{
		case 0 :
			glBoundaryModeT = 10496; // GL_CLAMP
			break;
		case 1 :
			glBoundaryModeT = 33069; // GL_CLAMP_TO_BORDER
			break;
		case 2 :
			glBoundaryModeT = 33071; // GL_CLAMP_TO_EDGE
			break;
		case 3 :
			glBoundaryModeT = 33648; // GL_MIRRORED_REPEAT
			break;
		case 4 :
			glBoundaryModeT = 10497; // GL_REPEAT
			break;
		default :
			LOGGER.error( "unknown boundary mode T" );
			break;
		}

		return( glBoundaryModeT );
	}


	/**
	 * Inverse of getGLMagFilter, matching graphics values 0 to 6 back to selection indices; for
	 * example 1 yields 6, and any value outside 0 to 6 is logged and yields -1.
	 */
	public static int getSelectionFromGLMagFilter( int valueGLMagFilter )
	{
		int magFilter = -1;

		if ( valueGLMagFilter == 0 )
		{
			magFilter = 0;
		}
		else if ( valueGLMagFilter == 3 )
		{
			magFilter = 1;
		}
		else if ( valueGLMagFilter == 2 )
		{
			magFilter = 2;
		}
		else if ( valueGLMagFilter == 4 )
		{
			magFilter = 3;
		}
		else if ( valueGLMagFilter == 6 )
		{
			magFilter = 4;
		}
		else if ( valueGLMagFilter == 5 )
		{
			magFilter = 5;
		}
		else if ( valueGLMagFilter == 1 )
		{
			magFilter = 6;
		}
		else
		{
			LOGGER.error( "unknown mag filter '" + valueGLMagFilter + "'" );
		}

		return( magFilter );
	}

	/**
	 * Inverse of getGLMinFilter; for example 1 yields 5 and 3 yields 1, while 6 or any other value
	 * outside 0 to 5 yields -1.
	 */
	public static int getSelectionFromGLMinFilter( int valueGLMinFilter )
	{
		int minFilter = -1;

		if ( valueGLMinFilter == 0 )
		{
			minFilter = 0;
		}
		else if ( valueGLMinFilter == 3 )
		{
			minFilter = 1;
		}
		else if ( valueGLMinFilter == 2 )
		{
			minFilter = 2;
		}
		else if ( valueGLMinFilter == 5 )
		{
			minFilter = 3;
		}
		else if ( valueGLMinFilter == 4 )
		{
			minFilter = 4;
		}
		else if ( valueGLMinFilter == 1 )
		{
			minFilter = 5;
		}
		else
		{
			LOGGER.error( "unknown min filter '" + valueGLMinFilter + "'" );
		}

		return( minFilter );
	}

	/**
	 * Inverse of getGLBoundaryModeS; a value that is not one of the five listed constants, such as
	 * 0, is logged and returns -1.
	 */
	public static int getSelectionFromGLBoundaryModeS( int valueGLBoundaryModeS )
	{
		int boundaryModeS = -1;

		if ( valueGLBoundaryModeS == 10496 ) // GL_CLAMP
		{
			boundaryModeS = 0;
		}
		else if ( valueGLBoundaryModeS == 33069 ) // GL_CLAMP_TO_BORDER
		{
			boundaryModeS = 1;
		}
		else if ( valueGLBoundaryModeS == 33071 ) // GL_CLAMP_TO_EDGE
		{
			boundaryModeS = 2;
		}
		else if ( valueGLBoundaryModeS == 33648 ) // GL_MIRRORED_REPEAT
		{
			boundaryModeS = 3;
		}
		else if ( valueGLBoundaryModeS == 10497 ) // GL_REPEAT
		{
			boundaryModeS = 4;
		}
		else
		{
			LOGGER.error( "unknown boundary mode S '" + valueGLBoundaryModeS + "'" );
		}

		return( boundaryModeS );
	}

	/**
	 * Inverse of getGLBoundaryModeT, with the same table as the S version.
	 */
	public static int getSelectionFromGLBoundaryModeT( int valueGLBoundaryModeT )
	{
		int boundaryModeT = -1;

		if ( valueGLBoundaryModeT == 10496 ) // GL_CLAMP
		{
			boundaryModeT = 0;
		}
		else if ( valueGLBoundaryModeT == 33069 ) // GL_CLAMP_TO_BORDER
		{
			boundaryModeT = 1;
		}
		else if ( valueGLBoundaryModeT == 33071 ) // GL_CLAMP_TO_EDGE
		{
			boundaryModeT = 2;
		}
		else if ( valueGLBoundaryModeT == 33648 ) // GL_MIRRORED_REPEAT
		{
			boundaryModeT = 3;
		}
		else if ( valueGLBoundaryModeT == 10497 ) // GL_REPEAT
		{
			boundaryModeT = 4;
		}
		else
		{
			LOGGER.error( "unknown boundary mode T '" + valueGLBoundaryModeT + "'" );
		}

		return( boundaryModeT );
	}


	/**
	 * Derives a format code from the image type alone, reading the colour model only for indexed
	 * images; for example TYPE_INT_ARGB gives 2, TYPE_3BYTE_BGR gives 1 and TYPE_USHORT_GRAY gives
	 * 6.
	 */
	public static int getTextureFormat( BufferedImage imgage )
	{
		ColorModel colorModel = imgage.getColorModel();
		boolean hasAlpha = colorModel.hasAlpha();

		// Starting at 1 means a type not listed below falls through the empty default and returns
		// 1.
		int format = 1;

		switch( imgage.getType() )
		{
		// TYPE_CUSTOM is grouped with the alpha-carrying types and yields 2 whatever its colour
		// model reports.
		case BufferedImage.TYPE_CUSTOM :
		case BufferedImage.TYPE_INT_ARGB :
		case BufferedImage.TYPE_INT_ARGB_PRE :
		case BufferedImage.TYPE_4BYTE_ABGR :
		case BufferedImage.TYPE_4BYTE_ABGR_PRE :
			format = 2;
			break;
		case BufferedImage.TYPE_INT_RGB :
		case BufferedImage.TYPE_INT_BGR :
		case BufferedImage.TYPE_3BYTE_BGR :
		case BufferedImage.TYPE_USHORT_565_RGB :
		case BufferedImage.TYPE_USHORT_555_RGB :
		case BufferedImage.TYPE_BYTE_BINARY :
			format = 1;
			break;
		case BufferedImage.TYPE_BYTE_GRAY :
		case BufferedImage.TYPE_USHORT_GRAY :
			format = 6;
			break;
		// Only indexed images consult the colour model, because the same type can carry a palette
		// with or without alpha; an indexed image with an alpha palette yields 2, otherwise 1.
		case BufferedImage.TYPE_BYTE_INDEXED :
			if ( hasAlpha )
			{
				format = 2;
			}
			else
			{
				format = 1;
			}
			break;
		default :
			break;
		}

		return( format );
	}


	/**
	 * Chooses the OpenGL internal format for a TextureSource from the code returned by
	 * getFormat(0), defaulting to GL_RGB for any code other than 2, 5 or 6.
	 */
	public static int getTextureSourceFormat( TextureSource textureSource, boolean isOpacityMap )
	{
		int textureSourceFormat = 6407; // GL_RGB

		int srcFormat = textureSource.getFormat( 0 );
		switch( srcFormat )
		{
		case 2 :
			textureSourceFormat = 6408; // GL_RGBA
			break;
		case 5 :
			textureSourceFormat = 6410; // GL_LUMINANCE_ALPHA
			break;
		case 6 :
			// Code 6 is the one case where the caller's flag matters: an opacity map becomes
			// GL_ALPHA, anything else GL_INTENSITY.
			if ( isOpacityMap )
			{
				textureSourceFormat = 6406; // GL_ALPHA
			}
			else
			{
				textureSourceFormat = 32841; // GL_INTENSITY
			}
			break;
		default :
			break;
		}

		return( textureSourceFormat );
	}


	/**
	 * Returns 1 when mip-mapping is requested and 0 otherwise.
	 */
	public static int getModeLevel( boolean isMipMap )
	{
		int modeLevel = 0;

		if ( isMipMap )
		{
			modeLevel = 1;
		}

		return( modeLevel );
	}

}
