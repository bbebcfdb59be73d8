package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.pcm.MediaImportInterface;
import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.core.jpeg2000.JPEG2KCodec;
import com.talrabex.insight.core.jpeg2000.JPEG2KExtract;
import com.talrabex.insight.core.util.CoreUtilities;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.util.metadata.Tag;
import com.talrabex.insight.server.util.metadata.tool.MetadataTool;
import com.talrabex.insight.server.util.metadata.tool.MetadataToolFactory;

import java.awt.Dimension;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Source media item for JPEG 2000 images.
 */
public class SourceJp2Item extends SourceMediaItem
{
	/**
	 * @param 	sourcePath 			The path (on this  machine) to
	 * 								the source media file.
	 * @param	miscFileExts		List of comma separated file extensions
	 *								that are contained under the same directory
	 *								as the source media file, that will be uploaded
	 *								to the server, to be included along with
	 *								source media file for creation of resolutions.									
	 * @param destDirectory			Output directory.
	 */
	public SourceJp2Item(String sourcePath, String miscFileExts,  String destDirectory)
	{
		// invoke super() as required
		super(sourcePath, miscFileExts, destDirectory);
	}

	/**
	 * Initialize the SourceJp2Item with the provided
	 * media import element.
	 * 
	 * @param mii	The media import element
	 */
	public SourceJp2Item(MediaImportInterface mii)
	{
		// invoke super as always
		super(mii);
	}

	protected String extractionCommandInstallationDir = null;
	protected String extractionToolName = null;
	protected MetadataTool extractionTool = null;

	/**
	 * Get extraction tool extraction command installation directory.
	 */
	public String getExtractionCommandInstallationDir()
	{
		return extractionCommandInstallationDir;
	}

	/**
	 * Set extraction tool extraction command installation directory.
	 *
	 * @param extractionCommandInstallationDir
	 */
	public void setExtractionCommandInstallationDir(String extractionCommandInstallationDir)
	{
		this.extractionCommandInstallationDir = extractionCommandInstallationDir;
	}

	/**
	 * Get the extraction tool name.
	 */
	public String getExtractionToolName()
	{
		return extractionToolName;
	}

	/**
	 * Set the extraction tool name.
	 *
	 * @param extractionToolName
	 */
	public void setExtractionToolName(String extractionToolName)
	{
		this.extractionToolName = extractionToolName;
	}

	/**
	 * Get the extraction tool.
	 */
	public MetadataTool getExtractionTool()
	{
		return extractionTool;
	}

	/**
	 * Set the extraction tool.
	 *
	 * @param extractionTool
	 */
	public void setExtractionTool(MetadataTool extractionTool)
	{
		this.extractionTool = extractionTool;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.insight.client.personalcollections.mediacreation.SourceMediaItem#getActualResolutions()
	 */
	@Override
	public Vector getActualResolutions(int maxRes) throws Exception
	{
		//get the dimension the source image
		Dimension imageDimension = getDimension();

		// Fail fast when the size can't be read, instead of passing a null dimension on.
		if(imageDimension == null)
			throw new Exception("Dimension is null!");

		return determineActualResolutions(imageDimension, maxRes);
	}

	/**
	 * Reads the size of the source image from its metadata tags.
	 *
	 * @return the image dimension, or null if it can't be determined
	 */
	public Dimension getDimension()
	{
		MediaFileMetadata fileMetadata = new MediaFileMetadata(sourcePath, miscFileExts);
		fileMetadata.getMetadata();
		int mediaType = fileMetadata.getMediaType();
		int mediaFormat = fileMetadata.getMediaFormat();

		// only image media of the expected format
		if (mediaType == 1 && mediaFormat == 13)
		{
			try
			{
				// lazily create the metadata tool
				if (extractionTool == null)
				{
					// The no-argument factory is used only when both settings are unset; if just
					// one is set, the other goes to the two-argument factory as null.
					if (extractionCommandInstallationDir == null && extractionToolName == null) {
						extractionTool = MetadataToolFactory.getMetadataTool();
					} else {
						extractionTool = MetadataToolFactory.getMetadataTool(extractionCommandInstallationDir,
								extractionToolName);
					}
				}
				extractionTool.readExifTags(sourcePath, true);
				// If the tool returns a null tag list, the ArrayList copy throws a
				// NullPointerException, which the catch below turns into a null result.
				metaDataSummaryList = new ArrayList<>(extractionTool.getTagList());

				if (metaDataSummaryList != null)
				{
					for (Tag tag : (List<Tag>) metaDataSummaryList)
					{
						// The first Imagesize tag (case-insensitive name) that splits into exactly
						// two parts wins; e.g. "640 x 480" gives 640 by 480 after trimming.
						if (tag.getTagName().equalsIgnoreCase("Imagesize"))
						{
							// the value has the form "<width>x<height>"
							String[] sizeParts = tag.getValue().split("x");
							// The split is case-sensitive, so "640X480" yields one part and the
							// tag is skipped.
							if (sizeParts != null && sizeParts.length == 2) {
								// A non-numeric part throws NumberFormatException, which the catch
								// turns into a null dimension.
								int width = Integer.parseInt(sizeParts[0].trim());
								int height = Integer.parseInt(sizeParts[1].trim());
								return new Dimension(width, height);
							}
						}
					}
					return null;
				}
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * This method prepares a ProcessedMediaResults surrogate to be used for resolution
	 * info.
	 */
	public ProcessedMediaResults getProcessedResults() throws Exception
	{
		ProcessedMediaResults toRet = null;
		ProcessedMediaResolutionResults imgResolutionResults = null;
		// various required data points
		String imgName = null;
		String relPath = null;
		String outputPath = null;
		String absoluteDirPath = null;

		Vector actualResolutions = null;
		IMediaBatchProfileResolution resolutionProfile = null;

		//get the dimension the source image
		Dimension imageDimension = getDimension();
		if(imageDimension == null)
			throw new Exception("Dimension is null!");

		//
		// Determine the list of actual resolutions based on the dimension.
		//
		actualResolutions = determineActualResolutions(imageDimension, -1);

		// Uploading the source takes one extra result slot beyond the generated resolutions.
		if (uploadSourceImage) {
			toRet = new ProcessedMediaResults(this, actualResolutions.size() + 1);
		} else {
			toRet = new ProcessedMediaResults(this, actualResolutions.size());
		}
		// set the media type to image
		toRet.setMediaType(1);

		for (int resCounter = 0; resCounter < actualResolutions.size(); resCounter++)
		{
			//get the resolution profile for this resolution;
			resolutionProfile = (IMediaBatchProfileResolution) actualResolutions.get(resCounter);

			//compute relative path;
			relPath = resolutionProfile.getRelativeDirectoryPath() + File.separator + lpsPath.replace('/', File.separatorChar);

			//get the name of the image
			imgName = getImportElement().getMediaBatchElement().getSourceFilename();

			// The source filename must contain a dot here, or substring gets -1 and throws.
			if (resolutionProfile.getFormat() == 0)
				imgName = imgName.substring(0, imgName.lastIndexOf('.')) + ".jpg";

			//URLencode the image name -- don't escape calculated slashes and stuff
			try {
				// Encoding comes after the extension swap, so the output path and the result both
				// carry the encoded name; spaces become '+'.
				imgName = URLEncoder.encode(imgName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			//get the absolute path of the output path
			absoluteDirPath = destDirectory + File.separator + relPath;

			//set the absolute output path
			outputPath = absoluteDirPath + File.separator + imgName;

			// Make sure the scaling ratio is not greater than 1.
			float scalingRatio = this.getScalingRatio(imageDimension.width, imageDimension.height, resolutionProfile);

			// If the scaling ratio is greater than 1, set everything for the resolution to the
			// original image dimensions
			if (scalingRatio > 1) {
				// Capping at 1 means no resolution is larger than the source; e.g. 1000x800 at
				// ratio 0.5 gives 500x400, and the int casts truncate fractions.
				scalingRatio = 1;
			}

			//
			// Dimension of the generated resolution should be..
			//
			Dimension curResDimension = new Dimension((int)(imageDimension.getWidth() * scalingRatio),
					(int)(imageDimension.getHeight() * scalingRatio));

			//
			// now fill in the resolution info..
			//
			imgResolutionResults = new ProcessedMediaResolutionResults(resolutionProfile, outputPath, imgName,
					curResDimension, resolutionProfile.getMediaType(), resolutionProfile.getFormat());

			//set the resolution info into the result object
			toRet.addGeneratedResolution(imgResolutionResults, resolutionProfile.getResolutionNumber());
		}

		// return the res results collected ;
		return toRet;
	}

	public void generateMinimalJpeg(ProcessedMediaResults resultsToFill) throws Exception
	{
		// -1 passes no resolution cap on to the extraction request.
		generateMinimalJpeg(resultsToFill, -1);
	}

	/**
	 * This method converts the JP2K source image to a JPEG in the directory of the
	 * source file, and copies the source image if it is to be uploaded.
	 *
	 * @throws Exception
	 */
	public void generateMinimalJpeg(ProcessedMediaResults resultsToFill, int maxRes) throws Exception
	{
		boolean withinLimit = false;
		// need to generate thumbnails from the source media item
		// First get the dimension of the source image.
		Dimension imageDimension = getDimension();

		// determine the actual resolutions to generate
		Vector actualResolutions = determineActualResolutions(imageDimension, -1);

		// Log a warning if the image is smaller than a Size 5
		withinLimit = (actualResolutions != null && actualResolutions.size() > 5);

		// Small images are only logged; extraction still proceeds.
		if(!withinLimit)
			debugOut("The JP2K image is smaller thans Size 5");

		// Build the extraction request from the dimension and the resolutions.
		JP2KExtractionRequest jp2kExtractionRequest = JP2KExtractionRequest.create(imageDimension,
				actualResolutions, maxRes );

		// The JPEG is written next to the source, e.g. /in/a.jp2 gives /in/a.jpg. A conversion
		// failure is logged here and not rethrown, so the source copy below still runs.
		try
		{
			// get source File reference
			File jp2kFile = new File(sourcePath);
			// make the output dir point to the same dir where
			// we have the source jp2k file
			String imgOutputPath = jp2kFile.getName().substring(0, jp2kFile.getName().lastIndexOf("."))
														+ ".jpg";
			// Construct the output path of the generated jpeg
			imgOutputPath = jp2kFile.getParent() +  File.separator + imgOutputPath;

			// Extract the jpeg image
			convertJP2KImage(sourcePath, imgOutputPath, jp2kExtractionRequest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// do we need to upload source jp2 to server
		if (uploadSourceImage) {
			copySourceImage(resultsToFill, imageDimension.width, imageDimension.height);
		}
	}

	private void convertJP2KImage(String jp2kFilePath, String jpgImagePath, JP2KExtractionRequest jp2kExtractionRequest) throws Exception
	{
		// The codec is configured before default decode parameters are fetched from it.
		JPEG2KCodec.configure();

		try{
			IJPEG2KDecodeParam jpeg2kDecodeParam = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
			// The request overrides the default parameters before they reach the extractor.
			jp2kExtractionRequest.applyTo(jpeg2kDecodeParam);

			// Perform JP2K image extraction ...
			JPEG2KExtract.extractImage(jp2kFilePath, jpgImagePath, jpeg2kDecodeParam, false);
		}
		catch (Exception exp) {
			debugOut("Error while generating the thumbnail images for the book " + exp.toString());
			// The error is logged and rethrown so the caller decides how to continue.
			throw exp;
		}
	}

	protected void copyJp2Image()
	{
		// $output/JP2K/{lps:content-path}
		String jp2kFilePath = destDirectory + File.separator + "JP2K" + File.separator
				+ lpsPath.replace('/', File.separatorChar);
		// get filename
		String srcFileName = getImportElement().getMediaBatchElement().getSourceFilename();

		// escape it
		try {
			// If encoding fails, the raw filename is used in the path.
			srcFileName = URLEncoder.encode(srcFileName, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			debugOut("Exception in encoding source file name " + uee, 3);
		}
		//$output/JP2K/{lps:content-path}/{lps:filename}
		String resPath = jp2kFilePath + File.separator + srcFileName;
		debugOut("Output file path: \"" + resPath + "\"", 3);

		// create the dirs
		new File(jp2kFilePath).mkdirs();

		// just copy us today...
		{
			debugOut("Copying Jp2 image " + srcFileName + " file to destination.");

			// A failed copy is only logged; no exception reaches the caller.
			if (CoreUtilities.copyFileBytes(sourcePath, resPath)) {
				debugOut("Successfully copied file \"" + sourcePath + "\" to \"" + resPath + "\".");
			} else {
				debugOut("Could not copy file \"" + sourcePath + "\" to \"" + resPath + "\".");
			}
		}
	}
}
