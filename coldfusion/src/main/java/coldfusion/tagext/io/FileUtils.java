/*
 * Implements the file and directory work behind CFFILE and the directory tag: listing, sizing,
 * copying, moving, deleting and renaming, reading and writing text, binary, properties and
 * serialized object files, and saving multipart uploads. Paths are resolved through
 * VFSFileFactory, so most methods take both local and virtual file system paths, and copies choose
 * between nio and buffered streams depending on whether either side is a VFile. Uploads flow from
 * upload or uploadAll into uploadFile, which picks the form part, checks accept, block and
 * extension rules, resolves name conflicts and copies the request's temp file into place. The
 * shared Tika MimeTypes repository is loaded lazily on the first getMimeType call that needs it.
 * Failures are reported through the nested ApplicationException subclasses, whose path fields pass
 * through getFriendlyPath.
 */
package coldfusion.tagext.io;

import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.Array;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDate;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFFileFilter;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.java.CustomObjectInputStream;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StoreService;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.util.BOMReader;
import coldfusion.util.EncodingDetector;
import coldfusion.util.ExtensionFilter;
import coldfusion.util.FastHashtable;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.vfs.ApplicationRamFileSystemConfigBuilder;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSFileSystemOptionFactory;
import coldfusion.vfs.VFSUtils;
import coldfusion.vfs.VFile;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.Part;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

public class FileUtils {
   
    /**
     * CFFILE constants and functions
     */    
	private static final String NO_EXTENSION = ":no-extension";
	/**
	 * Chunk size in bytes for buffered copies and binary reads; each loop iteration moves at most
	 * this many bytes.
	 */
	private static final int COPY_BUFFER_LENGTH = 8192;
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    /**
     * Computed once at class load from the runtime's default file charset, and used by every
     * reader and writer here that is given no charset.
     */
    public static final String DEFAULT_CHARSET = getDefaultCharset();

    /**
     * Null until loadMimes runs; getMimeType calls loadMimes when it is still null, so it is
     * filled on the first MIME lookup.
     */
    public static MimeTypes mimeTypes;
    
    /**
     * Specific OOXML types that a strict accept check lets through when Tika reports only the
     * generic application/x-tika-ooxml type for the file.
     */
    public static final List<String> xtikaooxml = Arrays.asList(new String[]{
                                                                "application/vnd.ms-excel.addin.macroenabled.12",
                                                                "application/vnd.ms-excel.sheet.macroenabled.12",
                                                                "application/vnd.ms-excel.template.macroenabled.12",
                                                                "application/vnd.ms-word.document.macroenabled.12",
                                                                "application/vnd.ms-word.template.macroenabled.12",
                                                                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                                                                "application/vnd.openxmlformats-officedocument.presentationml.slide",
                                                                "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                                                                "application/vnd.openxmlformats-officedocument.presentationml.template",
                                                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                                                "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                                                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                                                "application/vnd.openxmlformats-officedocument.wordprocessingml.template"
                });
    
    /**
     * Specific legacy Office types that a strict accept check lets through when Tika reports only
     * the generic application/x-tika-msoffice type.
     */
    public static final List<String> xtikamsoffice = Arrays.asList(new String[]{
                                                                "application/vnd.ms-outlook",
                                                                "application/vnd.ms-powerpoint",
                                                                "application/vnd.ms-powerpoint.addin.macroenabled.12",
                                                                "application/vnd.ms-powerpoint.presentation.macroenabled.12",
                                                                "application/vnd.ms-powerpoint.slide.macroenabled.12",
                                                                "application/vnd.ms-powerpoint.slideshow.macroenabled.12",
                                                                "application/vnd.ms-powerpoint.template.macroenabled.12",
                                                                "application/vnd.visio",
                                                                "application/vnd.ms-word",
                                                                "application/vnd.ms-excel",
                                                                
                });

	/**
	 * Reason codes placed under REASON by FileUploadException.getAsStruct; each is returned by one
	 * of the getReason overrides below.
	 */
	public static final String INVALID_FILE_TYPE = "INVALID_FILE_TYPE";
	public static final String EMPTY_FILE = "EMPTY_FILE";
	public static final String FILE_EXISTS = "FILE_EXISTS";
	public static final String FORM_FILE_NOT_FOUND = "FORM_FILE_NOT_FOUND";
	public static final String FILE_UPLOAD_FAILURE = "FILE_UPLOAD_FAILURE";
	public static final String INVALID_FILE_ATTRIBUTE = "INVALID_FILE_ATTRIBUTE";
	public static final String FILE_ATTRIBS_NOT_SET = "FILE_ATTRIBS_NOT_SET";

	/**
	 * Accepted values of listFiles' type argument, compared case-insensitively after trimming by
	 * getFileTypeToInteger.
	 */
	public static final String TYPE_DIR = "dir";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_ALL = "all";

	/**
	 * Platform line separator, appended by appendFile to UTF-16 text when a newline is requested.
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	private static final String WILDCARD = "*";
	/**
	 * True unless the system property coldfusion.files.disableforcedelete is set to true; when
	 * true, delete retries a failed nio delete with File.delete instead of raising
	 * KnownDeletetionException.
	 */
	private static final Boolean forceDelete = !Boolean
			.getBoolean("coldfusion.files.disableforcedelete");
	/**
	 * Read from the system property coldfusion.file.upload.disallowemptyfileupload; when true,
	 * uploadFile rejects a zero-length temp file with EmptyFileUploadException.
	 */
	private static final boolean disallowEmptyFileUpload = Boolean
			.getBoolean("coldfusion.file.upload.disallowemptyfileupload");
	/**
	 * Only extension accepted by the properties read and write methods; isExtensionAllowed treats
	 * it as a comma-separated list of one entry.
	 */
	private static final String ALLOWED_EXTENSION_FOR_PROPERTY_METHODS="properties";

    /**
     * Builds the repository from tika-config.xml in the runtime lib directory inside a privileged
     * block. Any failure is logged to the server log and Tika's default MIME types are used
     * instead, so the field is assigned in both outcomes.
     */
    public static void loadMimes(){
        mimeTypes = AccessController.doPrivileged(
                        new PrivilegedAction<MimeTypes>()
                        {
                            public MimeTypes run()
                            {
                                try
                                {
                                    Path tikaConfigPath = Paths.get(ServiceFactory.getRuntimeService().getLibDir(), "tika-config.xml");
                                    TikaConfig tikaConfig = new TikaConfig(tikaConfigPath);
                                    return tikaConfig.getMimeRepository();
                                }
                                catch (Exception e)
                                {
                                    CFLogs.SERVER_LOG
                                                    .error("Failed to load Tika MIME types", e);
                                    return MimeTypes.getDefaultMimeTypes();
                                }
                            }
                        }
        );
    }
    
	/**
	 * Fails with CannotCreateDirectoryException if the directory already exists, with
	 * DirectoryIsFileException if a file occupies the path, and again with
	 * CannotCreateDirectoryException when mkdirs returns false; missing parents are created along
	 * the way.
	 */
	public static void createDirectory(String directory)
			throws CannotCreateDirectoryException, DirectoryIsFileException {
		File dir = VFSFileFactory.getFileObject(directory);
		if (dir.isDirectory())
			throw new CannotCreateDirectoryException(directory);
		if (dir.isFile())
			throw new DirectoryIsFileException(directory);
		if (!dir.mkdirs())
			throw new CannotCreateDirectoryException(directory);
	}

	/**
	 * Validates that the path is a readable directory before summing, so a missing path and an
	 * unreadable one give distinct exceptions.
	 */
	public static long getDirectorySize(String directory)
			throws InvalidDirectoryException, CannotReadDirectoryException {
		File dir = VFSFileFactory.getFileObject(directory);
		if (!dir.isDirectory())
			throw new InvalidDirectoryException(directory);
		if (!dir.canRead())
			throw new CannotReadDirectoryException(directory);
		return recursiveDirectorySize(dir);
	}

	/**
	 * Adds the lengths of all non-directory entries and recurses into subdirectories, e.g. a
	 * directory holding a 10-byte file and a subdirectory with a 5-byte file yields 15. The
	 * request timeout is checked at every directory visited, so a deep tree can be aborted
	 * mid-walk.
	 */
	private static long recursiveDirectorySize(File dir) {
		if (RequestMonitor.isRequestTimedOut())
            throw new RequestTimedOutException(null);
        // listFiles returns null on an I/O error; that directory then contributes 0 instead of
        // failing the whole sum.
        File[] listAll = dir.listFiles();
        long dirSize = 0;

        if (listAll != null) {
            for (int i = 0; i < listAll.length; i++) {
                if (listAll[i].isDirectory())
                    dirSize += recursiveDirectorySize(listAll[i]);
                else
                    dirSize += listAll[i].length();
            }
        }
        return dirSize;
	}

	// 0: all, 1: directories only, 2: files only
	private static int getFileTypeToInteger(String type) {
		// Maps the type argument to 0 (all), 1 (directories) or 2 (files); null or blank means
		// all, surrounding spaces are ignored so ' DIR ' gives 1, and any other value throws
		// InvalidTypeAttributeException.
		int fileType;
		if(StringUtils.isBlank(type))
			return 0;
		else
			type = type.trim();
			
		if(type.equalsIgnoreCase(TYPE_DIR))
			fileType = 1;
		else if(type.equalsIgnoreCase(TYPE_FILE))
			fileType = 2;
		else if(type.equalsIgnoreCase(TYPE_ALL))
			fileType = 0;
		else
			throw new DirectoryTag.InvalidTypeAttributeException(type);
		return fileType;
	}
	
	/**
	 * Overload without a type argument, which getFileTypeToInteger treats as all.
	 */
	public static Object listFiles(String directory, boolean recurse,
			String listInfo, Object filter, String sort) throws InvalidDirectoryException, CannotReadDirectoryException {
		return listFiles(directory, recurse, listInfo, filter, sort, null);
	}
	
	/**
	 * Returns a FileListTable when listInfo is 'query', a List of names when it is 'name', and a
	 * List of absolute paths for any other value. A missing path or one that is not a directory
	 * gives an empty result rather than an error, but an unreadable directory still throws
	 * CannotReadDirectoryException.
	 */
	public static Object listFiles(String directory, boolean recurse,
			String listInfo, Object filter, String sort, String type) throws InvalidDirectoryException, CannotReadDirectoryException{

		// Parsed before listing, so an invalid type value is reported even when the directory does
		// not exist.
		int fileType = getFileTypeToInteger(type);
		
		File[] files = null;
		try
		{
			files = listFiles(directory, recurse, filter, sort);
		}
		catch (InvalidDirectoryException e) 
		{
			// ignore
			files = new File[0]; // return empty list
		}

		if ("query".equalsIgnoreCase(listInfo)) {
			FileListTable table = new FileListTable(directory, recurse);
			// The type code is handed to the table here; in the list branch it is applied by the
			// loop below instead.
			table.populate(files, false, fileType);
			return table;
		} else {
			List<String> names = new ArrayList<String>();
			boolean namesOnly = "name".equalsIgnoreCase(listInfo);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Example: type 'file' gives 2, so only entries whose isFile is true are kept
					// and directories are dropped from the names or paths.
					if ((fileType == 0)
							|| ((fileType == 1) && files[i]
									.isDirectory())
							|| ((fileType == 2) && files[i]
									.isFile())) {
						if (namesOnly)
							names.add(files[i].getName());
						else
							names.add(files[i].getAbsolutePath());
					}
				}
			}
			return names;
		}
	}
	
	/**
	 * True only for a VFile whose underlying object the store service reports as an S3 file
	 * object; false for plain files and when no store service is available.
	 */
	private static boolean isS3File(File dir)
	{
		if(dir instanceof VFile)
		{
			VFile vfile = (VFile)dir;
			StoreService storeService = ServiceFactory.getStoreService(false);
			if(storeService != null)
			{
				return storeService.isInstanceOfS3FileObject(vfile.getFileObject());				
			}
		}
		return false;
	}
		
	/**
	 * Overload that passes acceptDirectory false to the extension filter built in the
	 * five-argument form.
	 */
	public static File[] listFiles(String directory, boolean recurse,
			Object filter, String sort) throws InvalidDirectoryException, CannotReadDirectoryException  {
		return listFiles(directory, recurse, filter, sort, false);
	}
	
	// checks the directory with privileges when a security manager is installed
	private static boolean _isDirectory(final File dir){
		if(System.getSecurityManager() == null){
			return dir.isDirectory();
		}
		else{
			return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

				public Boolean run() {
					return dir.isDirectory();
				}

			}).booleanValue();
		}

	}
	
	/**
	 * Resolves the directory, turns the filter argument into a FileFilter, lists one level or the
	 * whole tree, then sorts. Accepted filters are a non-blank string, a UDFMethod, a JavaProxy
	 * wrapping a FileFilter, a FileFilter, or a List of patterns; any other non-null value raises
	 * InvalidFileFilterException.
	 */
	public static File[] listFiles(String directory, boolean recurse,
			Object filter, String sort,boolean acceptDirectory) throws InvalidDirectoryException, CannotReadDirectoryException  {
		// A virtual path ending in '/' loses that slash before it is resolved.
		if (VFSFileFactory.checkIfVFile(directory)
				&& directory.charAt(directory.length() - 1) == '/')
			directory = directory.substring(0, directory.length() - 1);
		File dir = VFSFileFactory.getFileObject(directory);
		// Store-backed objects skip the directory and readability checks and go straight to
		// listing.
		if (!isS3File(dir)) {
			if(!_isDirectory(dir))
			throw new InvalidDirectoryException(directory);
		if (!dir.canRead())
			throw new CannotReadDirectoryException(directory);
		}
		Object o = null;
		if (filter instanceof String) {
			String filterString = (String) filter;
			// A blank string filter is treated as no filter, so the non-recursive branch below
			// lists every entry.
			if (filterString.trim().length() == 0)
				filter = null;
			if (StringUtils.isNotBlank(filterString))
				o = new ExtensionFilter(filterString, acceptDirectory);
		} else if (filter instanceof UDFMethod) {
			o = new UDFFileFilter((UDFMethod) filter);
		}else if (filter instanceof JavaProxy) {
			// A JavaProxy whose wrapped object is not a FileFilter leaves o null without raising
			// an error.
			JavaProxy fileFilterJavaProxyObj = (JavaProxy) filter;
			Object fileFilterJavaObj = fileFilterJavaProxyObj.getObject();
			if(fileFilterJavaObj instanceof FileFilter)
				o = fileFilterJavaObj;
		}else if (filter instanceof FileFilter) {
			o = filter;
		}
		else if(filter instanceof List){
			// The list elements are joined into one pattern string separated by '|', e.g.
			// ['*.txt','*.log'] becomes '*.txt|*.log'.
			o = new ExtensionFilter(String.join("|", (List)filter), acceptDirectory);
		}
		else if (filter != null) {
			throw new InvalidFileFilterException();
		}
		File files[];

		// Recursive listing returns one flat array of entries from every level; recursiveGetFiles
		// decides how the filter treats directories.
		if (recurse) {
			ArrayList filelist = new ArrayList();
			recursiveGetFiles(filelist, dir, (FileFilter) o);
			files = (File[]) filelist
					.toArray(new File[filelist.size()]);
		} else {
			if (filter == null)
				files = dir.listFiles();
			else
				files = dir.listFiles((FileFilter) o);
		}

		// The sort spec is a comma list of column names with an optional ASC or DESC, upper-cased
		// first, e.g. 'size desc, name' puts the largest first and breaks ties by name. Arrays
		// with fewer than two entries are returned unsorted.
		if (sort != null && sort.length() != 0) {
			if (files != null && files.length > 1) {
				MultiColumnSorter s = new MultiColumnSorter();
				StringTokenizer tokens = new StringTokenizer(sort.toUpperCase(), ",");
				while (tokens.hasMoreTokens()) {
			        s.add(tokens.nextToken().trim());
				}
				Arrays.sort(files, s);			
			}
		}
		return files;
	}
	
	/**
	 * With a filter, only accepted entries are collected, yet every subdirectory is still
	 * descended into, so matches below a rejected directory are still found. Without a filter,
	 * every entry at every level is added.
	 */
	public static void recursiveGetFiles(List filelist,
			File dir, FileFilter filter) {
		File[] listAll = dir.listFiles();
		if (filter != null && listAll != null) {
			for (File f : listAll) {
				if (filter.accept(f))
					filelist.add(f);
			}
		}
		if (listAll != null) {
			for (int i = 0; i < listAll.length; i++) {
				if (filter == null)
					filelist.add(listAll[i]);
				if (listAll[i].isDirectory())
					recursiveGetFiles(filelist, listAll[i], filter);
			}
		}
	}

	/**
	 * @param absFilePath
	 *            aboslute file path where the properties file is to be created
	 * @param key
	 *            name of the property
	 * @param value
	 *            value of the property
	 * @param encoding
	 *            encoding of the file.
	 * @throws IOException
	 */
	public static void writePropertiesFile(String absFilePath, String key,
			Object value, String encoding) throws IOException {

		// The path, extension and encoding are validated before initializeProperties runs, so a
		// rejected call does not leave a new empty file behind.
		performCommonChecks(absFilePath, encoding);
		// Existing keys are loaded first, so only the given key is added or replaced before the
		// whole file is rewritten.
		Properties properties = initializeProperties(absFilePath,encoding);
		properties.setProperty(key, Cast._String(value));
		writePropertiesToFile(properties, absFilePath,encoding);
	}
	/**
     * @param absFilePath
     *            aboslute file path where the properties file is to be created
     * @param content contains key values pairs to write for writeProperties function 
     * @param encoding
     *            encoding of the file.
     * @throws IOException
     */
	public static void writePropertiesFile(String absFilePath,Map content,String encoding)  throws IOException{
		performCommonChecks(absFilePath, encoding);
		Properties properties = initializeProperties(absFilePath,encoding);
		// Every map entry is stored; keys are cast to String, and values are converted with
		// Cast._String.
		content.forEach((key,value)->properties.setProperty((String)key, Cast._String(value)));
		writePropertiesToFile(properties,absFilePath,encoding); 
	}
    
    /**
     * Runs the preconditions shared by the write methods: a non-blank path, the properties
     * extension and a valid encoding name.
     */
    private static void performCommonChecks(String absFilePath, String encoding) {
        verifyFile(absFilePath);
        isExtensionAllowed(absFilePath, ALLOWED_EXTENSION_FOR_PROPERTY_METHODS);
        Utils.checkEncoding(encoding);
    }
	
	/*
	 * this function checks whether the file extension is accepted or not
	 * extension is accepted as a comma seprated string. 
	 * it is matched with file extension and see whether it is accepted or not.
	 */

	private static void isExtensionAllowed(String absFilePath,String allowedExtensions) {
		// Comparison ignores case and surrounding spaces, e.g. 'app.PROPERTIES' against
		// 'properties' passes. An empty extension, or a null or empty allowed list, ends in
		// InvalidFileExtensionException.
		boolean isExtensionAllowed=false;
		String extension=getFileExtension(absFilePath);
		if(allowedExtensions!=null && !allowedExtensions.isEmpty() && extension!=null){
			String[] acceptExtensionsArray = allowedExtensions.split(",");
			for(String acceptExtension:acceptExtensionsArray){
				extension=extension.trim();
				acceptExtension=acceptExtension.trim();
				if(acceptExtension.equalsIgnoreCase(extension)){
					isExtensionAllowed=true;
					break;
				}
			}
		}
		if(!isExtensionAllowed){
			throw new InvalidFileExtensionException(extension, allowedExtensions);
		}
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the only dot
	 * is the first character, e.g. '.properties' gives '' and 'a.b.properties' gives 'properties'.
	 */
	private static String getFileExtension(String absFilePath) {
		String extension="";
		int i = absFilePath.lastIndexOf('.');
		if (i > 0) {
		    extension = absFilePath.substring(i+1);
		}
		return extension;
	}

	/*
	 * loads the existing properties file, or creates an empty one
	 * with new properties if it does not exist yet.
	 */
	private static Properties initializeProperties(String absFilePath,String encoding) throws IOException {
		// A missing path, or one that is not a regular file, gets a fresh empty Properties and
		// createNewFile; only an existing regular file is parsed through readPropertiesFile.
		Properties properties;
		File file = new File(absFilePath);
		if (!(file.exists() && file.isFile())) {
			properties = new Properties();
			file.createNewFile();
		} else {
			properties = readPropertiesFile(absFilePath, encoding);
		}
		return properties;
	}

	/*
	 * stores the properties into the file with the specified encoding.
	 */
	private static void writePropertiesToFile(Properties properties, String absFilePath,String encoding)throws IOException {
		// Any I/O failure is logged to the application log and rethrown unchecked, so callers
		// receive a RuntimeException wrapping the IOException rather than the declared
		// IOException.
		try {
			File file=new File(absFilePath);
			try (OutputStream fos = VFSFileFactory.getOutputStream(file, false);
					OutputStreamWriter writer = new OutputStreamWriter(fos,encoding)) {
				// Properties.store escapes keys and values and writes the header comment on every
				// save.
				properties.store(writer, "File created by CF");
			}
		} catch(IOException e){
			CFLogs.APPLICATION_LOG.error(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @param String
	 *            filePath aboslute file path of properties
	 * @param String
	 *            encoding encoding of properties file
	 * @return CaseSensitiveStruct object of properties file
	 * @throws IOException 
	 */
	public static CaseSensitiveStruct readPropertiesFileInStruct(String filePath, String encoding) throws IOException {
		// Keys and values are copied as strings into a case-sensitive struct, so 'Key' and 'key'
		// remain separate entries.
		CaseSensitiveStruct result = new CaseSensitiveStruct();
		Properties properties = readPropertiesFile(filePath, encoding);
		properties.forEach((key,value) -> result.put(Cast._String(key),Cast._String(value)));
		return result;
	}
	
	/**
	 * @param String
	 *            filePath aboslute file path of properties
	 * @param String
	 *            encoding encoding of properties file
	 * @return Properties object of properties file
	 * @throws IOException 
	 */
	public static Properties readPropertiesFile(String filePath, String encoding) throws IOException {
	    // Validation mirrors the write path, except that a null or empty encoding is allowed here
	    // and left to the encoding detector.
	    verifyFile(filePath);
	    isExtensionAllowed(filePath,ALLOWED_EXTENSION_FOR_PROPERTY_METHODS);
	    if(null!=encoding && !encoding.isEmpty()){
            Utils.checkEncoding(encoding);
        }
	    File file;
	    // Virtual paths go through the VFS factory; plain paths use java.io.File directly.
	    if (VFSFileFactory.checkIfVFile(filePath)) 
	        file = VFSFileFactory.getFileObject(filePath);
	    else
	        file = new File(filePath);
        // Directories and missing files both end in java.io.FileNotFoundException carrying the
        // localized FileNotFound message.
        if(file.exists() && !file.isDirectory()) {
            EncodingDetector encodingDetectUtil = new EncodingDetector();
            // EncodingDetector picks the reader from the stream, the default charset and the
            // requested encoding; both streams are closed by try-with-resources.
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(VFSFileFactory.getInputStream(file));
                 InputStreamReader streamReader = encodingDetectUtil.getReader(bufferedInputStream,DEFAULT_CHARSET, encoding);) {
                Properties properties = new Properties();
                properties.load(streamReader);
                return properties;
            } catch (java.io.FileNotFoundException fnfe) {
                CFLogs.APPLICATION_LOG.error(fnfe);
                throw new java.io.FileNotFoundException(RB.getString(FileUtils.class, "FileNotFound", filePath));
            }  catch (IOException ioe) {
                CFLogs.APPLICATION_LOG.error(ioe);
                // The path is appended to the message so the failing file can be identified from
                // the log and the exception.
                throw new IOException(ioe.getMessage() + " : " + filePath);
            }
        }
        else {
            throw new java.io.FileNotFoundException(RB.getString(FileUtils.class, "FileNotFound", filePath));
        }
    }
	
	/**
	 * Virtual files rely on File.delete's boolean result; local files use Files.delete so each
	 * failure kind maps to its own exception, and a file already gone counts as deleted.
	 */
	public static void delete(File file) {
        // VFS files are deleted through File.delete
        if (VFSFileFactory.checkIfVFile(file.getAbsolutePath())) {
            if(!file.delete()) {
                throw new CouldNotDeleteFileException(file.getAbsolutePath());
            }
        } else {
            // Using java.nio.file.Files.delete(Path) as this path throws
            // appropriate exception, e.g. DirectoryNotEmptyException,
            // NoSuchFileExeption, when a file could not be deleted. We
            // catch these file specific exceptions and throw appropriate
            // error messages.
            try {
                Files.delete(file.toPath());
            } catch (NoSuchFileException noSuchFileException) {
                // Don't flag an error here if the file did not exist
            } catch (DirectoryNotEmptyException dirNotEmptyException) {
                throw new NonEmptyDirectoryCannotBeDeletedException(file.getAbsolutePath());
            } catch (IOException e) {
                if (forceDelete) {
                    // fall back to File.delete
                    if (!file.delete()) {
                        throw new CouldNotDeleteFileException(file.getAbsolutePath());
                    }
                } else {
                    throw new KnownDeletetionException(e, file.getAbsolutePath());
                }
            }
        }
	}
	
	/**
	 * Without recurse, a local directory that still has entries ends in
	 * NonEmptyDirectoryCannotBeDeletedException from delete(File).
	 */
	public static void deleteDirectory(String directory, boolean recurse) {
		File dir = VFSFileFactory.getFileObject(directory);
		if (!dir.isDirectory())
			throw new InvalidDirectoryException(directory);

		if (recurse) {
			recursiveRemoveDir(dir);
		} else {
			delete(dir);
		}
	}
	
    /**
     * Depth-first: children are removed before their parent, so each directory is empty by the
     * time delete(directory) runs. Child entries are resolved from the directory's absolute path
     * through the VFS factory.
     */
    private static void recursiveRemoveDir(File directory)
    {

        String filelist[] = directory.list();
        for (int i = 0; i < filelist.length; i++) {
            File tmpFile = VFSFileFactory.getFileObject(directory.getAbsolutePath(), filelist[i]);
            if (tmpFile.isDirectory())
                recursiveRemoveDir(tmpFile);
            else if (tmpFile.isFile()) {
                delete(tmpFile);
            }
        }
        delete(directory);
    }
    
    /**
     * The new name is taken as a full path when it starts with '/', has ':' as its second
     * character, starts with a backslash, or is a virtual path; otherwise it is placed beside the
     * source, e.g. renaming '/data/old' to 'new' targets '/data/new'. An existing target directory
     * aborts with NewDirectoryExistedException.
     */
    public static void renameDirectory(String directory, String newdirectory) {
       File dir = VFSFileFactory.getFileObject(directory);
       if (!dir.exists())
          throw new InvalidDirectoryException(directory);

       File new_dir;

       if (newdirectory.length() > 1
             && (newdirectory.charAt(0) == '/' ||
                   newdirectory.charAt(1) == ':' ||
                   newdirectory.startsWith("\\") || VFSFileFactory.checkIfVFile(newdirectory))) {
           new_dir = VFSFileFactory.getFileObject(newdirectory);
       } else {
          // set parent directory
          String parentPath = dir.getParent();
          new_dir = VFSFileFactory.getFileObject(parentPath, VFSFileFactory.getFileObject(newdirectory).getPath());
       }
       
       if (new_dir.isDirectory()) //destination directory already exists
          throw new NewDirectoryExistedException(newdirectory);
       
       // renameTo reports failure only as false, so that result is turned into
       // DirectoryCannotBeRenamed carrying both paths.
       if (!dir.renameTo(new_dir)) {
          throw new DirectoryCannotBeRenamed(directory, new_dir.getPath());
       }
    }	
	
	/**
	 * Source and destination are compared ignoring case, so copying 'A.txt' onto 'a.txt' is
	 * refused even on a case-sensitive file system. An IOException from copyFile becomes
	 * FileCopyException.
	 */
	public static void copy(String source, String destination) {
		if (source.equalsIgnoreCase(destination))
			throw new FileTag.SourceEqualsDestinationException(source);
		try {
			copyFile(source, destination);
		} catch (IOException e) {
			throw new FileCopyException(source, destination, e);
		}
	}
	
	
	
	public static Array uploadAll(String destination, String accept,
			String nameconflict, PageContext pageContext, boolean strict, boolean continueOnError, String errors)
			throws DestinationNotDefinedException, CFFileNonMultipartException, InvalidDestinationException
	{
	    return uploadAll(destination,  accept, nameconflict, pageContext, strict, continueOnError, errors,false,null);
	}
	
	/**
	 * Saves every file part of a multipart request to destination. When isBlocked is true the
	 * accept argument is used as the block list instead of the accept list. Each saved file's
	 * result struct is collected, and skippable failures are gathered into an error array stored
	 * as a page attribute named by errors.
	 */
	public static Array uploadAll(String destination, String accept,
			String nameconflict, PageContext pageContext, boolean strict, boolean continueOnError, String errors, boolean isBlocked,String acceptExtensions)
			throws DestinationNotDefinedException, CFFileNonMultipartException, InvalidDestinationException {
		if ((destination == null) || (destination.trim().length() == 0))
			throw new DestinationNotDefinedException();
		FormScope formScope = FormScope.getFormScope();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String ctype = req.getContentType();
		// Only multipart/form-data requests carry file parts; any other content type throws
		// CFFileNonMultipartException.
		if (ctype != null && ctype.startsWith(MULTIPART_FORM_DATA)) {
			List partsArrayList = formScope.getPartsArray();
			Iterator partsIterator;
			Array resultArray = null;
			Array errorArray = null;
			boolean isErrorParamGiven = false;
			// With no parts list, the method returns null and sets no error attribute.
			if (partsArrayList != null) {
				partsIterator = partsArrayList.iterator();
				resultArray = new Array();
				isErrorParamGiven = StringUtils.isNotBlank(errors);
				if(isErrorParamGiven)
					errorArray = new Array();
				Part part;
				String filefield = null;

				// tmpFileIndex counts repeated uses of one field name so uploadFile picks the
				// matching temp file, e.g. parts named f1, f1, f2 get indices 0, 1, 0.
				int tmpFileIndex = 0;
				List<String> processedFiledList = new ArrayList<String>();

				while (partsIterator.hasNext()) { 
					part = (Part) partsIterator.next();

					if (part instanceof FilePart) {
						FilePart filePart = (FilePart) part;
						if (filePart.getFileName() != null) {
							filefield = filePart.getName();
							
							if(processedFiledList.contains(filefield)){
								tmpFileIndex++;
							} else {
								processedFiledList.add(filefield);
								tmpFileIndex = 0;
							} 
							
							try{
								Struct result = uploadFile(destination, filefield, !isBlocked?accept:null, isBlocked?accept:null, nameconflict,
									pageContext, strict, tmpFileIndex, acceptExtensions);
								resultArray.add(result);
							} catch (EmptyFileUploadException e) {
								// An empty-file failure is recorded only with continueOnError and
								// an error array; it is never rethrown, so that file is simply
								// absent from resultArray.
								if (continueOnError && errorArray != null) {
								    errorArray.add(e.getAsStruct());
								}
							} catch(FileUploadException e) {
								// Other upload failures are rethrown unless continueOnError is set
								// and the exception allows skipping; a skipped one is recorded
								// when an error array exists.
								if(continueOnError && e.canSkip())
								{
									if(errorArray != null)
										errorArray.add(e.getAsStruct());
								}
								else {
									throw e;
								}
							} catch (InvalidDestinationException e) {
								throw e;
							} catch (Exception e) {
							    // Remaining checked exceptions, such as an IOException, are
							    // wrapped in RuntimeWrapper.
							    throw new RuntimeWrapper(e);
							}
							
							
							filefield = null;
						}
					}
				}
			}
			if(isErrorParamGiven)
				pageContext.setAttribute(errors, errorArray);
			
			return resultArray;
		} else {
			throw new CFFileNonMultipartException(ctype);
		}

	}

	
	
	/**
	 * Form without block, extension or error-collection support; a blank filefield is turned into
	 * null, which makes uploadFile take the first file part.
	 */
	public static Struct upload(String destination, String filefield,
			String accept, String nameconflict, PageContext pageContext,
			boolean strict) throws FileNotFoundException, IOException
    {
		if ((destination == null) || (destination.trim().length() == 0))
			throw new DestinationNotDefinedException();
        if (filefield != null && filefield.trim().length() == 0) {
            filefield = null;
        }
		return uploadFile(destination, filefield, accept, nameconflict,
				pageContext, strict, 0);
    }


    /**
     * Single-file version of uploadAll's error handling: the error array exists only when
     * continueOnError is true and errorVariable is non-blank. When a failure is skipped, the
     * returned struct is the empty one created before the call.
     */
    public static Struct upload(String destination, String filefield,
    		String accept, String nameconflict,
    		PageContext pageContext, boolean strict, boolean isBlocked, String acceptExtensions, boolean continueOnError, String errorVariable) throws FileNotFoundException,
    		IOException {
    	if ((destination == null) || (destination.trim().length() == 0))
    		throw new DestinationNotDefinedException();
    	if (filefield != null && filefield.trim().length() == 0) {
    		filefield = null;
    	}
    	Struct result = new Struct();
    	boolean isErrorParamGiven = StringUtils.isNotBlank(errorVariable) && continueOnError;
		Array errorArray = null;
		
		if(isErrorParamGiven)
			errorArray = new Array();
		try{
			result = uploadFile(destination, filefield, !isBlocked?accept:null, isBlocked?accept:null,
    			nameconflict, pageContext, strict, 0, acceptExtensions);
		} catch (EmptyFileUploadException e) {
			if (continueOnError && errorArray != null) {
			    errorArray.add(e.getAsStruct());
			}
		} catch(FileUploadException e) {
			if(continueOnError && e.canSkip())
			{
				if(errorArray != null)
					errorArray.add(e.getAsStruct());
			}
			else {
				throw e;
			}
		} catch (InvalidDestinationException e) {
			throw e;
		} catch (Exception e) {
		    throw new RuntimeWrapper(e);
		}
		
		if(isErrorParamGiven)
			pageContext.setAttribute(errorVariable, errorArray);
		
		return result;
    }
    
	
	
	public static Struct uploadFile(String destination, String filefield,
			String accept, String nameconflict, PageContext pageContext,
			boolean strict, int tmpFileIndex)
            throws FileNotFoundException, IOException {
	    return  uploadFile(destination,  filefield,  accept, null, nameconflict, pageContext, strict, tmpFileIndex,null);
	}
			
			
	/**
	 * Picks one file part, checks it, resolves the name conflict and copies its temp file to the
	 * server, returning the CFFILE result struct. Checks run in two phases: non-strict ones use
	 * the client extension and the content type sent with the part, while strict ones detect the
	 * type from the temp file's bytes. Extension rules from acceptExtensions and the block list
	 * are applied through matchExtensions.
	 */
	public static Struct uploadFile(String destination, String filefield,
			String accept, String block, String nameconflict, PageContext pageContext,
			boolean strict, int tmpFileIndex, String acceptExtensions)
			throws FileNotFoundException, IOException {
		FormScope formScope = FormScope.getFormScope();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String ctype = req.getContentType();
		if (ctype == null || !ctype.startsWith(MULTIPART_FORM_DATA)) {
			throw new CFFileNonMultipartException(ctype);
		}
		List partsArrayList = formScope.getPartsArray();
		boolean bFoundFile = false;
		String clientPath = ""; // client side path
		String clientName = ""; // client side filename (without ext)
		String clientExt = ""; // client side fileExtension
		File serverFile = null;
		String serverDirectory = "";
		String serverFileName = "";
		String attemptedServerFileName = "";
		String serverExt = "";
		boolean fileExisted = false;
		boolean overWrite = false;
		boolean makeUnique = false; // nameConflict = "makeunique" -> create a new
									// unique file name (by appending number to the
									// existing name)
		boolean wasSaved = false; // assume it wasn't but we'll try
		String mimeType = null;

		if (partsArrayList != null) {
			Iterator partsIterator = partsArrayList.iterator();
			Part part;

			String name;
			int partCount = 0;
			// The loop stops once a part is selected; a skipped file also sets bFoundFile, so the
			// continue further down ends the loop.
			while (partsIterator.hasNext() && !bFoundFile) {
				part = (Part) partsIterator.next();
				name = part.getName();
				clientExt = "";
				String formFieldName = "form." + name;

				// here 'filefield' is form-field name which user
				// has given in cffile tag
				// if fileField is not provided (null) -> then we
				// ignore the field name and get the first file
				// (if exists) from the form collection
				if (part.isFile() && part.getName() != null
						&& (filefield == null
								|| filefield.equalsIgnoreCase(formFieldName) || filefield
								.equalsIgnoreCase(name))) {
					// Matching parts before index tmpFileIndex are passed over, e.g. index 1 skips
					// the first part of that field and takes the second.
					if (partCount < tmpFileIndex) {
						partCount++;
						continue;
					}
					// A matching file part with no file name fails with FormFileNotFoundException
					// instead of being passed over.
					if (((FilePart) part).getFileName() != null) {
						bFoundFile = true;
					} else {
						throw new FormFileNotFoundException(filefield);
					}

					FilePart filePart = (FilePart) part;
					// getBaseFileName removes any directory part the client sent, so the bare name
					// can be appended to a destination directory.
					String fileName = getBaseFileName(filePart.getFileName());
					mimeType = filePart.getContentType();
					String tempDir = Utils.getTempDir(pageContext);

					// a destination ending with a separator is a directory:
					// append the client file name to it
					if (destination.endsWith("\\") || destination.endsWith("/")) {
						destination = destination.concat(fileName);
					}

					// determineDest maps an existing directory destination to directory plus file
					// name, and a bare name to a file inside the temp directory.
					serverFile = determineDest(destination, tempDir, fileName);
					clientPath = filePart.getFilePath();
					int extIndex = -1;

					// The client directory is split on the server's separator character, e.g. on a
					// server whose separator is '/' a path containing only backslashes yields an
					// empty CLIENTDIRECTORY.
					if (clientPath.lastIndexOf(File.separatorChar) >= 0) {
						clientPath = clientPath.substring(0,
								clientPath.lastIndexOf(File.separatorChar));
					} else
						clientPath = "";

					// Client name and extension split at the last dot, e.g. 'report.tar.gz' gives
					// CLIENTFILENAME 'report.tar' and CLIENTFILEEXT 'gz'; with no dot the
					// extension stays empty.
					if (fileName.lastIndexOf(".") >= 0) {
						extIndex = fileName.lastIndexOf(".", fileName.length());
					}
					if (extIndex != -1) {
						clientExt = fileName.substring(extIndex + 1, fileName
								.length());
					}
					clientName = fileName;
					if (extIndex != -1) {
						clientName = clientName.substring(0, extIndex);
					}
					// A one-character value other than '*' or whitespace cannot be a usable accept
					// or block list and is rejected with InvalidValueException naming the
					// attribute.
					if (accept != null && accept.length() < 2 && !accept.equals(WILDCARD) && !accept.trim().equals(""))
						throw new InvalidValueException("accept");
					if (block != null && block.length() < 2 && !block.equals(WILDCARD) && !block.trim().equals(("")))
						throw new InvalidValueException("block");
					// With no accept list, extensions are still checked against acceptExtensions
					// or, when that is empty, the configured blocked-extension list.
					if(accept==null || accept.trim().length()==0)
					{
						matchExtensions(null,clientExt,acceptExtensions,false);
					}
					// Non-strict checks use the client extension and the content type sent with
					// the part. Block is evaluated before accept, so a type present in both lists
					// is blocked. A null from matchFileType means the ':no-extension' token met a
					// file without an extension.
					if (!strict) {
						// match extension
						if(block!= null && block.length() >= 2)
						{
							Boolean result = matchFileType(block, clientExt, mimeType);
							if(result == null) {
								throw new NoFileExtensionFileUploadsBlockedException();
							}
							if (result) {
								throw new BlockedUploadTypeException(block, mimeType.trim(),
			                            clientName, clientExt);
							}
						}
						// When accept passes, including a null result from matchFileType,
						// matchExtensions runs with acceptContainsExtensions true, so an extension
						// listed in accept is not checked against the server block list.
						if (accept != null && accept.length() >= 2) {
							if (matchFileType(accept, clientExt, mimeType) == Boolean.FALSE)
								throw new InvalidUploadTypeException(accept, mimeType
										.trim(), clientName, clientExt);
							else
								matchExtensions(accept,clientExt,acceptExtensions,true);
						}
					}

					String serverFilePath = serverFile.getPath();

					// determine from these the serverDirectory, ServerFileName,
					// and ServerFileExtension:
					serverDirectory = serverFile.getParent();
					// Server directory, name and extension describe the destination before any
					// makeunique rename; the name is refreshed after uniqueFile.
					serverFileName = serverFile.getName();

					serverExt = "";
					if (serverFileName.lastIndexOf(".") >= 0) {
						extIndex = serverFileName.lastIndexOf(".", serverFileName
								.length());
						if (extIndex != -1) {
							serverExt = serverFileName.substring(extIndex + 1,
									serverFileName.length());
						}
					}

					// test to determine if the file already exists:
					fileExisted = serverFile.exists();
					boolean skip = false;
					// for nameConflict values of: 'overwrite',
					// 'skip', 'makeunique', or null:
					if (fileExisted) {
						// Name conflicts apply only when the destination exists: null or 'error'
						// throws FileOverwriteException, while 'overwrite', 'skip' and
						// 'makeunique' set the matching flag.
						if ((nameconflict == null)
								|| nameconflict.equalsIgnoreCase("error")) {
							throw new FileOverwriteException(serverFilePath,
									clientName, clientExt);
						} else {
							overWrite = nameconflict.equalsIgnoreCase("overwrite");
							skip = nameconflict.equalsIgnoreCase("skip");
							makeUnique = nameconflict.equalsIgnoreCase("makeunique");
						}
					}
					// ATTEMPTEDSERVERFILE keeps the first name tried, before makeunique can change
					// it.
					attemptedServerFileName = serverFile.getName();
					if (makeUnique) {
						// Example: an existing 'a.txt' becomes 'a1.txt', or 'a2.txt' if 'a1.txt'
						// also exists.
						serverFile = uniqueFile(serverFile, serverFileName,
								serverExt);
						serverFileName = serverFile.getName();
					}

					// look up the temp file of this part
					FastHashtable tempfiles = formScope.getTempFiles();
					// Temp files are keyed by the upper-cased field name; one upload under a field
					// gives a File, several give an Array read at tmpFileIndex.
					String fileFieldName = filePart.getName().toUpperCase();
					Object temp = tempfiles.get(fileFieldName);

					File tempFile = null;
					// In case of multiple files with same form field name, temp will be an Array
					if(temp instanceof File) {
						tempFile = (File)temp;
					}
					else if(temp instanceof Array) {
						tempFile = (File)((Array)temp).get(tmpFileIndex);
					}
					
					String tempFilePath = tempFile.getAbsolutePath();
					
					serverFilePath = serverFile.getPath();
					
					// The zero-length test runs privileged first and falls back to a direct length
					// check if the privileged action throws.
					if(disallowEmptyFileUpload){
					    final File tmpFile = new File(tempFilePath);
					    Boolean zeroLength;
					    try
					    {
					        zeroLength = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					            public Object run() throws Exception
					            {
					                return (tmpFile.length() == 0);
					            }
					        });
					    }
					    catch (PrivilegedActionException ex)
					    {
					        zeroLength = (tmpFile.length() == 0);
					    }
						if (zeroLength)
							throw new EmptyFileUploadException(fileName, clientName, clientExt);
					}

					// for strict option, do mime content type testing here (on
					// the tempfilepath, not the serverfilepath)
					if (strict) {
						// use the mime type detected from the temp file
						// to check the accept and block attributes
						
						if(block != null && block.length() >= 2)
						{
							// Strict mode detects the MIME type from the temp file's content, with
							// the server file name as Tika's name hint; the detected type replaces
							// the client-sent one and is what CONTENTTYPE later reports.
							mimeType = getMimeType(tempFilePath, true, serverFileName);
							// With checkExtensions true, block entries starting with '.' can match
							// the client extension directly; only entries containing '/' are
							// compared with the detected type.
							Boolean result = matchFileTypeStrict("block", mimeType, block, true,clientExt);
							if(result == null) {
								throw new NoFileExtensionFileUploadsBlockedException();
							}
							if (result) {
								throw new BlockedUploadTypeException(block, mimeType.trim(),
			                            clientName, clientExt);
							}
						}
						if (accept != null && accept.length() >= 2) {
							mimeType = getMimeType(tempFilePath, true, serverFileName);
							// In strict mode accept must hold at least one MIME type token and
							// extension tokens are ignored; extension rules then run with
							// acceptContainsExtensions false, so without acceptExtensions the
							// block list is always consulted.
							if (matchFileTypeStrict("accept", mimeType, accept) == Boolean.FALSE)
								throw new InvalidUploadTypeException(accept, mimeType
										.trim(), clientName, clientExt);
							else
								matchExtensions(accept,clientExt,acceptExtensions,false);
						}
					}

					// a skipped file is neither saved nor overwritten
					if (skip) {
						// A skipped file leaves the existing file untouched and reports
						// FILEWASSAVED false; the loop condition then ends because a file was
						// found.
						overWrite = false;
						wasSaved = false; // set result var
						continue; // next loop iteration
					}

					// the destination directory must exist
					if (!serverFile.exists() && !serverFile.getParentFile().exists()) {
						// Only the parent directory is required to exist; no directories are
						// created for an upload.
						throw new InvalidDestinationException(serverFilePath);
					}

					// copy the temp file to the server file
					try {
						// The copy runs privileged so the temp file can be read and the
						// destination written under a security manager. An IOException from it
						// becomes a FileUploadException with canSkip false, so uploadAll rethrows
						// it even with continueOnError.
						final String sfPath = serverFilePath;
						// for no nameConflict or "overwrite", do this:
						AccessController.doPrivileged(new PrivilegedExceptionAction() {

							public Object run() throws Exception {
								FileUtils.copy(tempFilePath,sfPath);
								return null;
							}
						});
						wasSaved = true;
					} catch (PrivilegedActionException pae) {
						Exception ex = pae.getException();
						ServiceFactory.getLoggingService();
						if (ex instanceof IOException)
							throw new FileUploadException(ex, clientName, clientExt, false);
					}
				}
			}
		}

		// No part matched the field, or there were no parts: FormFileNotFoundException, whose
		// message depends on whether a field name was given.
		if (!bFoundFile) {
			throw new FormFileNotFoundException(filefield);
		}

		// create the result structure
		String dot = "";
		if (clientExt.length() > 0)
			dot = ".";
		// Size and times are read from the server file after the copy; for a skipped file they
		// describe the file already there.
		long lastModified = serverFile.lastModified();
        long fileLength = serverFile.length();
		Struct result = new Struct();
		result.put("ATTEMPTEDSERVERFILE", attemptedServerFileName);
		result.put("CLIENTDIRECTORY", clientPath);
		result.put("CLIENTFILE", clientName + dot + clientExt);
		result.put("CLIENTFILEEXT", clientExt);
		result.put("CLIENTFILENAME", clientName);
		// The MIME type is split at '/', e.g. 'image/png' gives CONTENTTYPE 'image' and
		// CONTENTSUBTYPE 'png'; a value without '/' fills both keys unchanged.
		if(mimeType.contains("/") )
			result.put("CONTENTSUBTYPE", mimeType.substring(mimeType.lastIndexOf('/') + 1 ));
		else
			result.put("CONTENTSUBTYPE", mimeType);
		
		if(mimeType.contains("/"))
			result.put("CONTENTTYPE", mimeType.substring(0, mimeType.indexOf("/")));
		else
			result.put("CONTENTTYPE", mimeType);
		result.put("FILEEXISTED", (fileExisted ? Boolean.TRUE
				: Boolean.FALSE));
		// FILESIZE and OLDFILESIZE both carry the server file's length as read after the
		// operation.
		result.put("FILESIZE", new Long(fileLength));
		result.put("FILEWASAPPENDED", Boolean.FALSE); // This is for CFFILE Append operation
		result.put("FILEWASOVERWRITTEN", (overWrite ? Boolean.TRUE
				: Boolean.FALSE));
		result.put("FILEWASRENAMED", (makeUnique ? Boolean.TRUE
				: Boolean.FALSE));
		result.put("FILEWASSAVED", (wasSaved ? Boolean.TRUE : Boolean.FALSE));
		result.put("OLDFILESIZE", new Long(fileLength));
		result.put("DATELASTACCESSED", new OleDate(lastModified));
		result.put("SERVERDIRECTORY", serverDirectory);
		result.put("SERVERFILE", serverFileName);
		result.put("SERVERFILEEXT", serverExt);

		// SERVERFILENAME drops the extension, e.g. 'a1.txt' gives 'a1'.
		if (serverFileName.lastIndexOf(".") > -1)
			result.put("SERVERFILENAME", serverFileName.substring(0,
					serverFileName.lastIndexOf(".")));
		else
			result.put("SERVERFILENAME", serverFileName);

		// Creation and modification times both come from lastModified, since java.io.File exposes
		// no creation time.
		result.put("TIMECREATED", new OleDateTime(lastModified));
		result.put("TIMELASTMODIFIED", new OleDateTime(lastModified));
		return result;
	}
	
	/**
	 * Cuts at whichever of '/' or '\' comes last, so both Windows and Unix style client paths
	 * reduce to a name, e.g. 'C:\docs\a.txt' gives 'a.txt'.
	 */
	private static String getBaseFileName(String name) {
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return idx >= 0 ? name.substring(idx + 1) : name;
	}

	/**
	 * Applies the configured blocked-extension list to the client extension. An empty extension
	 * fails first with EmptyFileExtensionException; a '*' entry blocks every upload, and a
	 * case-insensitive match throws BlockedUploadTypeException listing the whole block list.
	 */
	private static void checkisBlocked(String clientExt) {
		
		if (clientExt == null || clientExt.trim().length() == 0) {
			throw new EmptyFileExtensionException();
		}

		String[] fileExts = getExtensionsToBlock();

		if (fileExts != null) {

			for (String fileExt : fileExts) {
				if (fileExt.equals(WILDCARD)) {
					throw new AllFileUploadsBlockedException();
				}
				if(fileExt.equalsIgnoreCase(NO_EXTENSION) && clientExt.isEmpty()){
					throw new NoFileExtensionFileUploadsBlockedException();
				}
				if (fileExt.equalsIgnoreCase(clientExt)) {
                    throw new BlockedUploadTypeException(String.join(",", fileExts), clientExt);
				}
			}
		}
	}

	/**
	 * Application settings, when present, take precedence over the server runtime setting; a null
	 * or empty value yields null, meaning no extension is blocked. Entries are split on commas as
	 * they stand, without trimming.
	 */
	private static String[] getExtensionsToBlock() {
		ApplicationSettings appSettings = FusionContext.getApplicationSettings();
		String blockedFileExts = null;
		if (appSettings != null) {
			blockedFileExts = appSettings.getBlockedExtForFileUpload();
		} else {
			blockedFileExts = ServiceFactory.getRuntimeService().getBlockedExtForFileUpload();
		}
		if (blockedFileExts != null && !blockedFileExts.equals("")) {
			return blockedFileExts.split(",");
		}
		return null;
		
	}

    /**
     * Checks that the source exists and that an existing destination is writable, using privileged
     * blocks when a security manager is installed. Moving onto the same path, compared ignoring
     * case, returns after those checks. A failed rename deletes the target and retries, and a
     * second failure falls back to copy then delete.
     */
    public static void move(final String source, final String destination) {
        final File s = VFSFileFactory.getFileObject(source);
        if (System.getSecurityManager() == null) {
            if (!s.exists()) {
                throw new FileTag.InvalidSourceException(source);
            }
        } else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    if (!s.exists()) {
                        throw new FileTag.InvalidSourceException(source);
                    }
                    return null;
                }
            });
        }
        // The target resolves as in copyFile: an existing directory keeps the source name, and a
        // bare name lands in the source's own directory.
        final File new_file = determineDest(destination, s.getParent(), s.getName());

        if (System.getSecurityManager() == null) {
            if ((!new_file.canWrite()) && new_file.exists())
                throw new InvalidDestinationException(destination);
        } else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    if ((!new_file.canWrite()) && new_file.exists())
                        throw new InvalidDestinationException(destination);
                    return null;
                }
            });
        }

        if(source.equalsIgnoreCase(destination))
        {
        	return;
        }
        if (!s.renameTo(new_file)) {
            // renameTo's behaviour with an existing target depends on the platform, so the target
            // is removed before the retry.
            delete(new_file);

            if (!s.renameTo(new_file)) {
                // seems like we are probably moving the file to another filesystem
                // using copy and then delete should do
                try {
                    copyFile(s.getCanonicalPath(), new_file.getCanonicalPath());
                    delete(s);
                }
                catch (IOException e) {
                    throw new FileTag.MultipleFileOperationException(
                            "moving a file to another filesystem ", e,source, destination);
                }
            }
        }
    }

	public static String getMimeType(String filepath, boolean strict) throws IOException {
	    return getMimeType(filepath,strict,null);
	}
	
	
	/**
	 * Strict mode reads the file's content with Tika, passing orgPath when non-empty or else the
	 * file's own name as the resource name hint, so a temp file can be typed by its original name.
	 * Non-strict mode requires the file to exist and looks only at its name.
	 */
	public static String getMimeType(String filepath, boolean strict,String orgPath) throws IOException {
		String mimetype = null;
		File file = VFSFileFactory.getFileObject(filepath);
		if (strict) 
		{
		    Metadata data = new Metadata();
		    if(orgPath != null && (orgPath == null || !orgPath.equals("")))
		        data.set("resourceName", orgPath);
		    else 
		        data.set("resourceName", file.getName());
		    
		    BufferedInputStream inputStream = null;
			MediaType mtype = null;
			try
			{
				inputStream = new BufferedInputStream(VFSFileFactory.getInputStream(file));
				// Lazy load: the repository is built on the first call that needs it.
				if (mimeTypes == null)
                    loadMimes();

				mtype = mimeTypes.detect(inputStream, data);
			}
			finally 
			{
				// The stream is closed even when detection throws; the exception then propagates
				// to the caller.
				if (inputStream != null)
					inputStream.close();
			}
			
			mimetype = mtype.toString();
		} 
		else 
		{
		    if (!file.exists()) {
                throw new FileNotFoundException (filepath);
            }
			if (mimeTypes == null)
			    loadMimes();
			// Only the file name is passed to the repository; the file's bytes are not read.
			mimetype = mimeTypes.getMimeType(file.getName()).getName();
		}
		return mimetype;
	}
	
	/**
	 * Delete a file
	 * @param file -  can be an absolute path or relative path to the webroot
	 */
	public static void delete(String file) {
		// A file that cannot be written is reported as missing or as read-only before any delete
		// is tried; writable paths go on to delete(File).
		File f = VFSFileFactory.getFileObject(file);
		if(!f.canWrite()) {
			if(!f.exists()) {
				throw new FileDoesNotExistException("delete", file);
			} 
			throw new FileTag.DirFileIsReadOnlyException(f.getAbsolutePath(), "Delete", "Source");
		} else {
			delete(f);
		}
	}
	
	/**
	 * Reads the whole file into a string through BOMReader in 1024-char chunks. With no charset,
	 * DEFAULT_CHARSET is passed with a true third argument; an explicit charset is passed with
	 * false.
	 */
	public static String readFile(String file, String charset) {
        char[] buf = new char[1024];
        File f = VFSFileFactory.getFileObject(file);

        BOMReader reader = null;
        StringBuilder builder;

        try {
            // The builder is pre-sized to the file length cast to int; a longer file can wrap
            // negative, e.g. 3000000000 bytes becomes -1294967296, which is caught below as
            // NegativeArraySizeException.
            builder = new StringBuilder((int) f.length());
            if (charset== null)
            	reader = new BOMReader(new BufferedInputStream(VFSFileFactory.getInputStream(file)), DEFAULT_CHARSET,true);
            else
            	reader = new BOMReader(new BufferedInputStream(VFSFileFactory.getInputStream(file)), charset, false);
            
            int count;
            while ((count = reader.read(buf)) != -1) {
                builder.append(buf, 0, count);
            }
        } catch (NegativeArraySizeException ex) {
            throw new RuntimeException("An error occured while reading large file.");
        } catch(CharConversionException cce) {
        	// Bytes that cannot be decoded in the charset surface as FileCharConversionException
        	// naming the file and charset.
        	throw new FileCharConversionException(file, charset);
        } catch (IOException ioe) {
            throw new FileTag.SingleFileOperationException("read", ioe, file);
        } finally {
            // A failure while closing replaces any result with FileReadException.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                throw new FileReadException(file, ex);
            }
        }

        return builder.toString();
    }
	
	/**
	 * Copies the stream into memory in 8192-byte chunks; read errors become
	 * SingleFileOperationException, while close errors are ignored because the bytes are already
	 * collected.
	 */
	public static byte[] readBinaryFile(String file)
	{
	    byte[] buffer = new byte[COPY_BUFFER_LENGTH];
	    InputStream in = null;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    try
	    {
	        in = VFSFileFactory.getInputStream(file);
	        int read;
	        while ((read = in.read(buffer)) != -1)
	        {
	            out.write(buffer, 0, read);
	        }
	    }
	    catch (IOException e)
	    {
	        throw new FileTag.SingleFileOperationException("readBinary", e, file);
	    }
	    finally
	    {
	        try
	        {
	            if (in != null)
	                in.close();
	        }
	        catch (IOException e)
	        {
	            // Swallow
	        }
	        try
	        {
	            out.close();
	        }
	        catch (IOException e)
	        {
	            // Swallow
	        }
	    }
	    
	    return out.toByteArray();
	}
	
	/**
	 * Byte arrays are written as given; other content is converted to a string and encoded in the
	 * charset, defaulting to DEFAULT_CHARSET. An unsupported charset name raises an IOException
	 * and thus GeneralIOException.
	 */
	public static void writeFile(String file, Object content, String charset) {
        charset = charset == null ? DEFAULT_CHARSET : charset;
        OutputStream fos = null;

        try {
            fos = VFSFileFactory.getOutputStream(file);
            byte[] bytes;
            if(content instanceof byte[])
            	bytes = (byte[])content;
            else
            	bytes = Cast._String(content).getBytes(charset);
            fos.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new FileStreamWrapper.GeneralIOException("write", e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                // we'll just be 'nice' but otherwise ignore the error here...
            }
        }
	}
	
	/**
	 * Text goes through a PrintWriter, ending with println's line separator when addNewLine is
	 * set; byte arrays bypass both the charset and addNewLine.
	 */
	public static void writeFile(String file, Object content, String charset, boolean addNewLine) {
        charset = charset == null ? DEFAULT_CHARSET : charset;
        byte[] bytes = null;
        if(content instanceof byte[])
        	bytes = (byte[])content;
        
        if(bytes == null) {
	        // Try-with-resources closes the PrintWriter before the file stream, which flushes the
	        // BufferedWriter first.
	        try (OutputStream fos = VFSFileFactory.getOutputStream(file, false);
	        		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, charset)))) {
	            if(addNewLine)
	            	out.println(Cast._String(content));
	            else
	            	out.print(Cast._String(content));
	        } catch (IOException e) {
	            throw new FileStreamWrapper.GeneralIOException("write", e);
	        }
        }
        else {
        	try (OutputStream fos = VFSFileFactory.getOutputStream(file))
        	{
                fos.write(bytes, 0, bytes.length);
        	}
        	catch (IOException e) 
        	{
                throw new FileStreamWrapper.GeneralIOException("write", e);
        	}
        }
	}
	
	/**
	 * Appends text or bytes to the end of the file, opening the stream with true as its second
	 * argument. Byte arrays and UTF-16 text are written as raw bytes; any other text goes through
	 * a PrintWriter in the charset.
	 */
	public static void appendFile(String file, Object content, boolean addnewline, String charset) throws IOException {
        charset = charset == null ? DEFAULT_CHARSET : charset;
        PrintWriter out = null;
        OutputStream os = null;
        byte[] byteArray = null;

        if (content instanceof byte[]) {
            byteArray = (byte[])content;
        }
        else if (charset.equalsIgnoreCase("utf-16")) {
	        // UTF-16 text is encoded together with its separator, so both share one encoding pass
	        // and one byte order mark.
	        String contentString = content.toString();
	        String lineSeparator = addnewline? LINE_SEPARATOR : "";
	        contentString += lineSeparator;
	        byteArray = contentString.getBytes(charset);
	    }
        try {
        	if(byteArray == null)
        	{
	            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(VFSFileFactory.getOutputStream(file, true), charset)));
	            if(addnewline)
	                out.println(content.toString());
	            else
	                out.print(content.toString());
        	}
        	else
        	{
        		os = VFSFileFactory.getOutputStream(file, true);
	            if(charset.equalsIgnoreCase("utf-16")) {
	                // Java's UTF-16 encoder puts a two-byte byte order mark first, e.g. 'A'
	                // encodes as FE FF 00 41; skipping two bytes keeps the mark out of the middle
	                // of the file. The skip depends only on the charset, so it also applies to raw
	                // bytes passed with charset utf-16.
	                os.write(byteArray, 2, byteArray.length-2);
	            }
	            else {
	                os.write(byteArray);
	            }
        	}
        } finally {
        	if(out != null)
        	{
        		out.close();
        	}
        	if(os != null)
        	{
            	os.close();
        	}
        }
	}

	public static void setFileAttributes(String file, String attributes){
		setFileAttributes(VFSFileFactory.getFileObject(file), attributes);
	}
	
	/**
	 * Only the value 'readonly' (any case, trimmed) uses the portable setReadOnly; anything else
	 * goes to the attrib command, which does nothing on non-Windows systems. Returns false only
	 * when attributes is null.
	 */
	public static boolean setFileAttributes(File file, String attributes)
			throws CouldNotSetFileAttributeException {
		if (attributes != null) {
			if (attributes.trim().toUpperCase().equals("READONLY"))
				file.setReadOnly(); // will work for any OS
			else {
				try {
					setWindowsFileAttribs(file.getAbsolutePath(), attributes);
				} catch (IOException e) {
					throw new CouldNotSetFileAttributeException(file
							.getAbsolutePath(), e);
				}
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * Turns an IOException from setUnixModes into CouldNotSetFileAttributeException naming the
	 * path.
	 */
	public static void setUnixAccessMode(String path, int mode) {
		try {
			setUnixModes(path, mode);
		} catch (IOException e) {
			throw new CouldNotSetFileAttributeException(path, e);
		}
	}

	/**
	 * Copies the entries of sourceFilePath into destFilePath, descending when recurse is set, and
	 * lists with acceptDirectory true so directories go through the filter too. Without a filter
	 * each subdirectory is created up front, so empty ones are reproduced; with a filter a
	 * destination directory is only created when a file is copied into it.
	 */
	public static void copyDirectory(boolean recurse, Object filter,
			String destFilePath, String sourceFilePath){
		if (sourceFilePath.equalsIgnoreCase(destFilePath))
			throw new FileTag.SourceEqualsDestinationException(sourceFilePath);

		File[] fileArr = listFiles(sourceFilePath, false, filter, null,
				true);

		if (fileArr != null) {
			for (int i = 0; i < fileArr.length; i++) {
				if (fileArr[i].isDirectory()) {
					if (recurse) {
						// With a filter, only subdirectories the filter accepted appear in
						// fileArr, so rejected ones are not descended into.
						File tempFile = VFSFileFactory.getFileObject(destFilePath, fileArr[i].getName());
						if (filter == null && !VFSFileFactory.exists(tempFile))
							tempFile.mkdir();
						copyDirectory(recurse, filter, tempFile.getPath(),
								fileArr[i].getPath());
					}
				} else {
					try {
						File tempFile = VFSFileFactory.getFileObject(destFilePath);
						if (filter != null && !VFSFileFactory.exists(tempFile))
							tempFile.mkdirs();
						// copyFile resolves destFilePath as a directory, so the copy keeps the
						// source file's name.
						copyFile(fileArr[i], destFilePath);
					} catch (IOException e) {
						throw new FileCopyException(fileArr[i].getPath(),destFilePath, e);
					}
				}
			}
		}
	}


    static void copyFile(String source, String dest) throws IOException, FileNotFoundException
    {
        File s = VFSFileFactory.getFileObject(source);
        copyFile(s, dest);
    }

    /**
     * Resolves the target with determineDest, hands store-backed targets to the store service, and
     * otherwise enforces the application's in-memory VFS size limit before copying. Example: a
     * limit of 10485760 bytes with 10000000 used and a 600000-byte source gives 10600000, which
     * exceeds it, and the exception reports 10. The target's modification time is then set to the
     * source's.
     */
    public static void copyFile(File s, String dest) throws IOException, FileNotFoundException {
    	File new_file = determineDest(dest, s.getParent(), s.getName());
    	if (new_file instanceof VFile){
            VFile vFile = (VFile) new_file;
            StoreService storeService = ServiceFactory.getStoreService(false);
            if(storeService != null && storeService.isInstanceOfS3FileObject(vFile.getFileObject())) {
                storeService.copyFile(s, vFile);
                return;
            } else {
                ServiceFactory.getRuntimeService();
                String applicationName = FusionContext.getCurrent().getApplicationName();
                if (VFSUtils.isVFSEnabled(applicationName)) {
                    long usedSize = VFSUtils.getUsedSize(applicationName);
                    FileSystemOptions fso = VFSFileSystemOptionFactory.getRAMFileSystemOptions();
                    if(null != fso) {
                        int allowedSize = ApplicationRamFileSystemConfigBuilder.getInstance().getMaxSize(fso);
                        if ((s.length() + usedSize) > allowedSize)
                            throw new VFSFileSystemOptionFactory.ApplicationInMemoryLimitException(allowedSize/(1024*1024));
                    }
                }
            }
        }
    	/*
    	 * Buffer copy is used when either file is a VFile. Otherwise nio copy
    	 * is used, falling back to buffer copy on a FileSystemException.
    	 */
    	if (s instanceof VFile || new_file instanceof VFile){
    		bufferCopy(s, new_file);
    	} else {
    		try {
    			nioCopy(s, new_file);
    		} catch (FileSystemException e) {
    			bufferCopy(s, new_file);
    		}
    	}
        new_file.setLastModified(s.lastModified());
    }
    
    /**
     * REPLACE_EXISTING overwrites an existing target instead of failing because it exists.
     */
    private static void nioCopy(File s, File new_file) throws IOException {
    	Files.copy(s.toPath(), new_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * Streams source to target in COPY_BUFFER_LENGTH chunks; used whenever either side is a VFile
     * or when nio copy fails with a FileSystemException. Both streams are closed in the finally
     * block, input first.
     */
    private static void bufferCopy(File s, File new_file) throws java.io.FileNotFoundException, IOException {
    	byte[] buffer = new byte[COPY_BUFFER_LENGTH];
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(VFSFileFactory.getInputStream(s));
            out = new BufferedOutputStream(VFSFileFactory.getOutputStream(new_file.getAbsolutePath()));

            int read;
            while ((read = in.read(buffer, 0, COPY_BUFFER_LENGTH)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if(in != null)
                in.close();
            if (out != null)
            	out.close();
        }
    }
    
    /**
     * Same loop for a caller-supplied stream; the stream is closed here, so the caller must not
     * use it afterwards.
     */
    public static void bufferCopy(InputStream in, File new_file) throws java.io.FileNotFoundException, IOException {
    	byte[] buffer = new byte[COPY_BUFFER_LENGTH];
        BufferedOutputStream out = null;

        try {
            out = new BufferedOutputStream(VFSFileFactory.getOutputStream(new_file.getAbsolutePath()));

            int read;
            while ((read = in.read(buffer, 0, COPY_BUFFER_LENGTH)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if(in != null)
                in.close();
            if (out != null)
            	out.close();
        }
    }

    /**
     * Turns a destination string into the target file of a copy, move or upload. An existing
     * directory gets sourceName appended; a bare name with no parent is placed in sourceDir, e.g.
     * 'b.txt' with sourceDir '/data' gives '/data/b.txt'; otherwise the path is used as given. The
     * directory test runs privileged so it works under a security manager.
     */
    static File determineDest(String destStr, String sourceDir, final String sourceName)
    {
        final File dest = VFSFileFactory.getFileObject(destStr);
        boolean isDir =  (Boolean) AccessController.doPrivileged(
                new PrivilegedAction() {

                    public Object run() {
                        return dest.isDirectory();
                    }

                });

        // One trailing '/' is dropped from a destination that is not an existing directory before
        // the parent check.
        if (!isDir && destStr.endsWith("/")) {
            destStr = destStr.substring(0, destStr.length()-1);
        }

        File new_file;
        if (isDir) {
            new_file = VFSFileFactory.getFileObject(dest, sourceName);
        } else {
           if (dest.getParent() == null) {
           // it's just a filename without a path, use the source directory...
                new_file = VFSFileFactory.getFileObject(sourceDir, destStr);
           } else {
               // A path that still ends in a separator names a directory that does not exist, so
               // it is rejected as an invalid CFFILE destination.
               if (destStr.endsWith("/") || destStr.endsWith("\\")) { 
                   throw new InvalidTagAttributeException("CFFILE", "destination", destStr);
               }
               new_file = VFSFileFactory.getFileObject(destStr);
           }
        }

        return new_file;
    }

	/**
	 * Maps the runtime's Cp1252 default to ISO8859_1; any other value is returned unchanged.
	 */
	private static String getDefaultCharset(){
		String fileEncoding = RuntimeService.defaultFileCharset;		
		if (fileEncoding.equals("Cp1252"))
			fileEncoding = "ISO8859_1";

		return fileEncoding;
	}

    
    /**
     * Runs chmod with the mode's decimal digits as its octal argument, e.g. mode 755 runs 'chmod
     * 755 path'. Returns false without running anything for mode -1, on Windows, or for a null or
     * blank path. On AIX the process is started with an empty environment and not waited for;
     * elsewhere exec waits for it.
     */
    public static boolean setUnixModes(String path, int mode) throws IOException {
		if (mode == -1)
			return false;

		if (SystemInfo.isWindows()) // Windows handles file security
									// via ACLs.
			return false;

		if (String.valueOf(mode).trim().length() == 0)
			return false;

		if ((path == null) || (path.trim().length() == 0))
			return false;

		final String[] execArg = { "chmod", String.valueOf(mode), path };

		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws IOException
				{ 
					if (SystemInfo.isAIX())
					{
						return Runtime.getRuntime().exec(execArg, new String[0]);
					}
					return FileUtils.exec(execArg, true); 
				}
			});
		} catch (PrivilegedActionException ex) {
			// Unwraps the privileged exception so callers see the original RuntimeException or
			// IOException.
			Exception e = ex.getException();
			
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw (IOException) e;
		}
		return true;
	}

	/**
	 * Builds an attrib command from keywords found anywhere in the string, ignoring case. Once any
	 * flag is set, unset ones are filled in with their '-' form, e.g. 'hidden' gives 'attrib +H -A
	 * -R -S path' and 'normal' gives 'attrib -R -H -S -A path'. A non-empty string with no known
	 * keyword throws InvalidFileAttributeException; nothing runs off Windows or for a blank string
	 * or path.
	 */
	protected static void setWindowsFileAttribs(String path, String attribString)
			throws IOException, InvalidFileAttributeException {
		if (!SystemInfo.isWindows()) // NOT WINDOWS
			return;

		if ((attribString == null)
				|| (attribString.trim().length() == 0))
			return;

		if ((path == null) || (path.trim().length() == 0))
			return;

		// the only options are:
		// readonly, [+r]
		// hidden, [+h]
		// normal, [-r], [-a], [-h]' and [-s]
		// archive, [+a]
		List<String> cmdList = new ArrayList<String>();
        cmdList.add("attrib");

		if (attribString.toUpperCase().indexOf("READONLY") > -1)
        	cmdList.add("+R");
		else if (attribString.toUpperCase().indexOf("NORMAL") > -1)
        	cmdList.add("-R");


		if (attribString.toUpperCase().indexOf("HIDDEN") > -1)
        	cmdList.add("+H");
		else if (attribString.toUpperCase().indexOf("NORMAL") > -1)
        	cmdList.add("-H");

		if (attribString.toUpperCase().indexOf("NORMAL") > -1)
        	cmdList.add("-S");

		if (attribString.toUpperCase().indexOf("ARCHIVE") > -1)
        	cmdList.add("+A");
		else if (attribString.toUpperCase().indexOf("NORMAL") > -1)
        	cmdList.add("-A");

		if (cmdList.size() > 1)
		{
			if (!cmdList.contains("+A") && !cmdList.contains("-A"))
			{
				cmdList.add("-A");
			}
			if (!cmdList.contains("+R") && !cmdList.contains("-R"))
			{
				cmdList.add("-R");
			}
			if (!cmdList.contains("+H") && !cmdList.contains("-H"))
			{
				cmdList.add("-H");
			}
			if (!cmdList.contains("+S") && !cmdList.contains("-S"))
			{
				cmdList.add("-S");
			}
		}
		
        // no known attribute was given
        if (cmdList.size() == 1 && (attribString.length() >= 1))
        	throw new InvalidFileAttributeException(attribString);
        
        cmdList.add(path);
        
        // exec cmd
        final String[] execArg = cmdList.toArray(new String[cmdList.size()]);

        // ok, now run it:
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws Exception {                        
                    return FileUtils.exec(execArg, true);
                }

            });
        } catch (PrivilegedActionException ex) {
            Exception e = ex.getException();            
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                throw (IOException) e;
        }
	}

	/**
	 * Starts the command and optionally waits for it; a start failure returns null instead of
	 * throwing. An interrupt while waiting restores the thread's interrupt flag and returns the
	 * process as it is.
	 */
	private static Process exec(String[] command, boolean wait) {
		Process p;

		try {
			p = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			// the command could not be started
			return null;
		}

		if (wait)
		{
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		return p;
	}

    /**
     * Finds the first free name by inserting 1, 2, and so on before the extension; an existing
     * file uses its parent as the directory, anything else is taken as the directory itself.
     * Example: fname 'a.txt' and ext 'txt' in a directory holding a.txt and a1.txt returns a2.txt;
     * an empty ext gives names without a dot, such as 'README1'.
     */
    protected static File uniqueFile(File dir, String fname, String ext){
        // get (as distinguished from determine) the correct/next unique name for a new file
        String parentDir;

        // if the directory is a file rather than a directory path then just use it's parentDir
        if (! dir.isFile()) {
            parentDir = dir.getPath();
        } else {
            parentDir = dir.getParent();
        }

        String extSeparator = ".";
        if ((ext.trim().length() > 0) && (fname.endsWith(ext)))
            fname  = fname.substring(0,fname.lastIndexOf("." + ext));
        if (ext.trim().length() == 0)
            extSeparator = "";

        File f = VFSFileFactory.getFileObject(parentDir, fname + extSeparator + ext);

        int num=0;
        while (f.exists()) {
            num++;
			f = VFSFileFactory.getFileObject(parentDir, fname + num + extSeparator + ext);
        }
        return f;
    }

	/**
	 * Rejects only blank paths; whether the file exists is not checked here.
	 */
	public static void verifyFile(String path) {
		if (path.trim().length() == 0) { 
		    throw new FileNotFoundException(path);                                     
		}
	}
	
	/**
	 * Creates the directory and any missing parents; an existing directory is accepted without
	 * error, unlike createDirectory, while an existing file throws DirectoryIsFileException.
	 */
	public static void createDestination(String path) {
		verifyFile(path);
		File dir = VFSFileFactory.getFileObject(path);
		if (!VFSFileFactory.exists(dir)) {
			if (!dir.mkdirs())
				throw new CannotCreateDirectoryException(path);
		} else if (dir.isFile()) {
			throw new DirectoryIsFileException(path);
		}
	}

	/**
	 * The file must exist and date must be non-null; the timestamp is set in milliseconds from
	 * date.getTime().
	 */
	public static void setLastModified(String filepath, Date date) {
		File file = VFSFileFactory.getFileObject(filepath);
		if(!file.exists()){
			throw new FileNotFoundException (filepath);
		}

		if(date == null)
		{
			throw new CFLocaleBase.InvalidDateTimeException("");
		}
		file.setLastModified(date.getTime());
	}

	/**
	 * Requires an absolute path and returns its canonical form, re-adding a trailing separator
	 * when asked and the input had one, e.g. '/a/b/../c/' with the flag set gives '/a/c/' on a
	 * system whose separator is '/'. Malformed paths and I/O failures both become
	 * InvalidPathException.
	 */
	public static String getCanonicalPath(final String filePath, final boolean includeEndFileSepIfGiven) {
		try {
			Path path = Paths.get(filePath);
			if (!path.isAbsolute())
				throw new InvalidPathException(filePath);

			boolean addFilePathSepAtEnd = false;
			if (includeEndFileSepIfGiven && filePath.endsWith(File.separator))
				addFilePathSepAtEnd = true;

			File file = new File(filePath);
			String canonPath = file.getCanonicalPath();
			if (!addFilePathSepAtEnd)
				return canonPath;
			return canonPath + File.separator;
		} catch (IOException | java.nio.file.InvalidPathException e) {
			throw new InvalidPathException(filePath);
		}
	}

	/**
	 * Throws only when the file is both unreadable and missing, so an existing unreadable file
	 * still returns metadata. Size is returned as a decimal string and lastmodified as an
	 * OleDateTime.
	 */
	public static Map getFileMetadata(String fileFullPath) {
		File file = VFSFileFactory.getFileObject(fileFullPath);
		boolean canRead = file.canRead();
		if (!canRead && !file.exists())
			throw new FileNotFoundException(fileFullPath);

		Struct map = new Struct();
		map.put("name", file.getName());
		map.put("path", file.getAbsolutePath());
		map.put("parent", file.getParent());
		map.put("type", file.isDirectory() ? "directory" : "file");
		map.put("size", Long.toString(file.length()));
		map.put("lastmodified", new OleDateTime(file.lastModified()));
		map.put("canRead", canRead);
		map.put("canWrite", file.canWrite());
		map.put("isHidden", file.isHidden());
		return map;
	}

	/**
	 * Serializes the instance to bytes first, then writes them to filePath when one is given; the
	 * bytes are returned either way. A non-serializable object graph raises SerializationException
	 * before anything is written.
	 */
	public static byte[] writeObjectToFile(String filePath, Object instance) {
		byte[] binaryObj = null;
		ByteArrayOutputStream byteOS = null;
		OutputStream fos = null;
		try {
			byteOS = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(byteOS);
			oos.writeObject(instance);
			binaryObj = byteOS.toByteArray();
			oos.close();
			// without a path only the serialized bytes are returned
			if (filePath != null) {
				fos = VFSFileFactory.getOutputStream(filePath);
				fos.write(binaryObj);
			}
		} catch (NotSerializableException e) {
			throw new SerializationException(e);
		} catch (IOException e) {
			throw new FileStreamWrapper.GeneralIOException("ObjectSave", e);
		} finally {
			try {
				if (byteOS != null)
					byteOS.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return binaryObj;
	}

	/**
	 * Deserializes either from a file path, resolved through Utils.getFileFullPath, or from a byte
	 * array such as writeObjectToFile returns; any other argument is ObjectFormatException. A
	 * missing class, a missing file and a corrupt stream each map to their own exception.
	 */
	public static Object loadInstance(Object instance, PageContext pageContext) {
		InputStream fis = null;
		ByteArrayInputStream byteIns = null;
		CustomObjectInputStream ois = null;
		Object obj = null;
		String filePath = null;
		try {
			// instance is either a file path or the serialized bytes
			if (instance instanceof String) {
				filePath = (String) instance;
				filePath = Utils.getFileFullPath(filePath, pageContext, true);
				fis = VFSFileFactory.getInputStream(filePath);
				ois = new CustomObjectInputStream(fis);
				obj = ois.readObject();
			} else {
				if (!(instance instanceof byte[]))
					throw new ObjectFormatException();
				byteIns = new ByteArrayInputStream((byte[]) instance);
				ois = new CustomObjectInputStream(byteIns);
				obj = ois.readObject();
			}
		} catch (ClassNotFoundException e) {
			throw new FileReadException(e.getMessage(), e);
		} catch (java.io.FileNotFoundException e) {
			throw new FileNotFoundException(instance.toString());
		} catch (StreamCorruptedException e) {
			throw new CorruptStreamException(instance.toString());
		} catch (IOException e) {
			throw new FileStreamWrapper.GeneralIOException("ObjectLoad", e);
		} finally {
			try {
				if (byteIns != null)
					byteIns.close();
				if (fis != null)
					fis.close();
				if (ois != null)
					ois.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return obj;
	}

	/*
	 * returns null when a no-extension file meets the ":no-extension" token,
	 * otherwise whether any extension or mime type token matches.
	 */
	private static Boolean matchFileType(String accept, String clientExt, String mimeType) {
		// Tokens are tried in order and the first match wins: '.ext' tokens compare with the
		// client extension ignoring case, other tokens go to MimeTypeUtils.canAccept, e.g. accept
		// '.jpg,image/png' passes 'photo.JPG'. Null is returned only when the no-extension token
		// is reached before any match.
		boolean passes = false;
		StringTokenizer st = new StringTokenizer(accept, ",");
		while (st.hasMoreTokens()) {
			String thisTok = st.nextToken().trim();
			if (thisTok.startsWith(".")) {
				String ext = thisTok.substring(1, thisTok.length());
				passes = ext.equalsIgnoreCase(clientExt);
			} else {
				if (thisTok.equalsIgnoreCase(NO_EXTENSION) && clientExt.isEmpty())
					return null;
				passes = MimeTypeUtils.canAccept(thisTok, mimeType);
			}
			if (passes)
				break;
		}
		return passes;
	}

	/**
	 * When an extensions list is given it alone decides: the no-extension token with an empty
	 * extension, '*', or a matching entry with or without a leading dot passes, and anything else
	 * throws InvalidUploadTypeException. Without such a list the server block list applies, unless
	 * acceptContainsExtensions is true and accept itself names the extension, e.g. a non-strict
	 * accept of '.exe' skips a blocked 'exe'.
	 */
	private static void matchExtensions(String accept, String clientExt, String extensions,
			boolean acceptContainsExtensions) {
		if (extensions != null && extensions.length() != 0) {
			StringTokenizer st = new StringTokenizer(extensions, ",");
			while (st.hasMoreTokens()) {
				String thisTok = st.nextToken().trim();
				if (thisTok.equalsIgnoreCase(NO_EXTENSION) && clientExt.isEmpty())
					return;
				String ext = thisTok.startsWith(".") ? thisTok.substring(1, thisTok.length()) : thisTok;
				if (ext.equals(WILDCARD) || ext.equalsIgnoreCase(clientExt))
					return;
			}
			throw new InvalidUploadTypeException(extensions, clientExt);
		}
		if (!acceptContainsExtensions || !isExtensionAccepted(accept, clientExt)) {
			checkisBlocked(clientExt);
		}
	}

	/**
	 * True when accept lists the extension as '.ext', or lists the no-extension token and the file
	 * has no extension; MIME type tokens never count here.
	 */
	private static boolean isExtensionAccepted(String accept, String clientExt) {
		StringTokenizer st = new StringTokenizer(accept, ",");
		while (st.hasMoreTokens()) {
			String thisTok = st.nextToken().trim();
			if (thisTok.startsWith(".")) {
				String ext = thisTok.substring(1, thisTok.length());
				if (ext.equalsIgnoreCase(clientExt))
					return true;
				continue;
			}
			if (thisTok.equalsIgnoreCase(NO_EXTENSION) && clientExt.isEmpty())
				return true;
		}
		return false;
	}

	private static Boolean matchFileTypeStrict(String type, String mimeType, String accept) throws IOException {
		return matchFileTypeStrict(type, mimeType, accept, false, null);
	}

	/**
	 * Compares the detected MIME type with the list's tokens that contain '/' after the first
	 * character; MimeTypeRequiredException is thrown when the list is empty or holds no such
	 * token. With checkExtensions, '.ext' tokens can match directly and the no-extension token
	 * returns null for a file without extension.
	 */
	private static Boolean matchFileTypeStrict(String type, String mimeType, String accept, boolean checkExtensions,
			String clientExt) throws IOException {
		StringTokenizer st = new StringTokenizer(accept, ",");
		Array mimearray = new Array();
		if (!st.hasMoreTokens())
			throw new MimeTypeRequiredException("strict", "true", type);

		while (st.hasMoreTokens()) {
			String thisTok = st.nextToken().trim();
			if (checkExtensions) {
				if (thisTok.startsWith(".")) {
					String ext = thisTok.substring(1, thisTok.length());
					if (ext.equalsIgnoreCase(clientExt))
						return true;
					continue;
				}
				if (thisTok.equalsIgnoreCase(NO_EXTENSION) && clientExt.isEmpty())
					return null;
			}
			if (thisTok.indexOf("/") > 0)
				mimearray.add(thisTok);
		}
		if (mimearray.size() == 0)
			throw new MimeTypeRequiredException("strict", "true", type);

		// Tika reports generic office types for some documents
		for (int i = 0; i < mimearray.size(); i++) {
			String thisTok = (String) mimearray.get(i);
			// Example: a detected 'application/x-tika-ooxml' passes an accept of
			// 'application/vnd.openxmlformats-officedocument.wordprocessingml.document' because
			// that type is in xtikaooxml.
			if (MimeTypeUtils.canAccept(thisTok, mimeType)
					|| mimeType.equals("application/x-tika-msoffice") && xtikamsoffice.contains(thisTok)
					|| mimeType.equals("application/x-tika-ooxml") && xtikaooxml.contains(thisTok))
				return true;
		}
		return false;
	}

    /**
     * Exception constructors pass paths through this so a virtual file is reported by its friendly
     * name; other paths come back unchanged.
     */
    private static String getFriendlyPath(String path) {
        File f = VFSFileFactory.getFileObject(path);
        return (f instanceof VFile) ? ((VFile)f).getFriendlyName() : path;
    }

/**
 *  FileUtils exception definitions
 */
	public static class FileCopyException extends ApplicationException {
		/**
		 * Both paths are stored in friendly form for the error message.
		 */
		public final String source;
		public final String destination;

		public FileCopyException(String source, String destination, Throwable e) {
			super(e);
			this.source = getFriendlyPath(source);
			this.destination = getFriendlyPath(destination);
		}
	}

	/**
	 * Raised by delete(String) when the path cannot be written and does not exist; action names
	 * the operation attempted.
	 */
	public static class FileDoesNotExistException extends ApplicationException {
		public final String action;
		public final String file;

		public FileDoesNotExistException(String action, String file) {
			this.action = action;
			this.file = getFriendlyPath(file);
		}
	}

	/**
	 * Raised when File.delete returns false, for virtual files or for the forceDelete fallback.
	 */
	public static class CouldNotDeleteFileException extends ApplicationException {
            private final String file;
            
            public CouldNotDeleteFileException(String file)
            {
                this.file = getFriendlyPath(file);
            }
            
            public String getFile()
            {
                return file;
            }
	}

    /**
     * Carries the nio exception as its cause when forceDelete is off and Files.delete fails for a
     * reason other than a missing file or a non-empty directory.
     */
    public static class KnownDeletetionException extends ApplicationException {
        public String file;

        KnownDeletetionException(Throwable ex, String file) {
            super(ex);
            this.file = getFriendlyPath(file);
        }
    }

	/**
	 * Raised by readFile when bytes cannot be decoded; charType is null when no charset was given.
	 */
	public static class FileCharConversionException extends ApplicationException {
		public final String file;
		public final String charType;

		FileCharConversionException(String file, String charType) {
			this.file = getFriendlyPath(file);
			this.charType = charType;
		}
	}

	/**
	 * A FileUploadException subtype, so its error struct carries ATTRIBSTRING and the
	 * INVALID_FILE_ATTRIBUTE reason.
	 */
	public static class InvalidFileAttributeException extends FileUploadException {
        final String attribString;
        InvalidFileAttributeException(String attribString)            	
        {
        	this.attribString = attribString;
        }                          
        public String getAttribString()
        {
            return attribString;
        }       
        protected void populateError()
        {
            struct.put("ATTRIBSTRING", getAttribString());
        }
        String getReason()
        {
            return INVALID_FILE_ATTRIBUTE;
        }
	}
	
	/**
	 * A FileUploadException subtype whose error struct carries PATH and the FILE_ATTRIBS_NOT_SET
	 * reason.
	 */
	public static class CouldNotSetFileAttributeException extends FileUploadException {
		public final String path;

		public CouldNotSetFileAttributeException(String path, Throwable e) {
			super(e);
			this.path = getFriendlyPath(path);
		}

		protected void populateError() {
			struct.put("PATH", path);
		}

		String getReason() {
			return FILE_ATTRIBS_NOT_SET;
		}
	}

	/**
	 * Distinct from java.io.FileNotFoundException; methods here that use both refer to the java.io
	 * one by its full name.
	 */
	public static class FileNotFoundException extends ApplicationException {
		public final String file;

		public FileNotFoundException(String file) {
			this.file = getFriendlyPath(file);
		}
	}

	public static class InvalidFileException extends ApplicationException {
		public final String file;
    	public InvalidFileException(String file) {
    		this.file = getFriendlyPath(file);
    	}
    }
	
	public static class FileReadException extends ApplicationException {
		public final String file;

		public FileReadException(String file, Throwable e) {
			super(e);
			this.file = getFriendlyPath(file);
		}
	}

	public static class EndOfFileException extends ApplicationException {
	}

	public static class ObjectFormatException extends ApplicationException {
	}

	/**
	 * Raised by loadInstance on StreamCorruptedException; for byte-array input the stored name is
	 * the array's toString.
	 */
	public static class CorruptStreamException extends ApplicationException {
		public final String file;

		public CorruptStreamException(String file) {
			this.file = getFriendlyPath(file);
		}
	}

	public static class SerializationException extends ApplicationException {
		public SerializationException(Throwable e) {
			super(e);
		}
	}
	
	public static class CannotCreateDirectoryException extends
			ApplicationException {
		public String dir;

		public CannotCreateDirectoryException(String dir) {
			this.dir = getFriendlyPath(dir);
		}
	}

	public static class DirectoryIsFileException extends
			ApplicationException {
		public String dir;

		public DirectoryIsFileException(String dir) {
			this.dir = getFriendlyPath(dir);
		}
	}

	public static class CannotReadDirectoryException extends
			ApplicationException {
		public String dir;

		public CannotReadDirectoryException(String dir) {
			this.dir = getFriendlyPath(dir);
		}
	}

	/**
	 * Raised by listing, sizing, deleting and renaming when the path is not an existing directory.
	 */
	public static class InvalidDirectoryException extends ApplicationException {
		public String dir;

		public InvalidDirectoryException(String dir) {
			this.dir = getFriendlyPath(dir);
		}
	}

	public static class NonEmptyDirectoryCannotBeDeletedException extends ApplicationException {
		public String dir;
		public NonEmptyDirectoryCannotBeDeletedException(String dir)
		{
			this.dir = getFriendlyPath(dir);
		}
	}

	public static class NewDirectoryExistedException extends ApplicationException {
		public String dir;

		public NewDirectoryExistedException(String dir) {
			this.dir = getFriendlyPath(dir);
		}
	}

	public static class DirectoryCannotBeRenamed extends ApplicationException {
		public String dir;
		public String newdir;

		public DirectoryCannotBeRenamed(String dir, String newdir) {
			this.dir = getFriendlyPath(dir);
			this.newdir = getFriendlyPath(newdir);
		}
	}
	
	/**
	 * Keeps the request's actual content type, which may be null when the request sent none.
	 */
	public static class CFFileNonMultipartException extends ApplicationException {
		private String contentType;

		CFFileNonMultipartException(String ctype){
			contentType = ctype;
		}

		public String getCType() {
			return contentType;
		}
	}

	/**
	 * Used both for accept-list failures, holding the list and the MIME type, and for
	 * acceptExtensions failures, where the fields hold the extension list and the client
	 * extension.
	 */
	public static class InvalidUploadTypeException extends FileUploadException {
        private static final long serialVersionUID = 1L;
        private String accept;
    	private String mimeType;
        
    	InvalidUploadTypeException(String accept, String mimeType) {
    		this.accept = accept;
    		this.mimeType = mimeType;
    	}

    	InvalidUploadTypeException(String accept, String mimeType, String fileName, String fileExt) {
		    super (fileName, fileExt);
    		this.accept = accept;
    		this.mimeType = mimeType;
    	}
    
        public String getAccept() {
            return accept;
        }
        
        public String getMimeType() {
            return mimeType;
        }
        
        protected void populateError() {
            struct.put("ACCEPT", getAccept());
            struct.put("MIMETYPE", getMimeType());
        }
        
        String getReason() {
            return INVALID_FILE_TYPE;
        }
	}
	
	/**
	 * In the two-argument form used by checkisBlocked, mimeType holds the blocked client extension
	 * rather than a MIME type.
	 */
	public static class BlockedUploadTypeException extends FileUploadException {
	    private static final long serialVersionUID = 1L;
	    private final String block;
    	private String mimeType;
        
    	BlockedUploadTypeException(String block, String mimeType) {
    		this.block = block;
    		this.mimeType = mimeType;
    	}
    	
    	BlockedUploadTypeException(String block, String mimeType, String fileName, String fileExt) {
		    super (fileName, fileExt);
    		this.block = block;
    		this.mimeType = mimeType;
    	}
    	
        public String getBlock() {
            return block;
        }
        
        public String getMimeType() {
            return mimeType;
        }
        
        protected void populateError() {
            struct.put("BLOCK", getBlock());
            struct.put("MIMETYPE", getMimeType());
        }
        
        String getReason() {
            return INVALID_FILE_TYPE;
        }
    }
	
	/**
	 * Raised when the configured block list contains '*'.
	 */
	public static class AllFileUploadsBlockedException extends FileUploadException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Raised when a file without an extension meets the ':no-extension' token in a block list.
	 */
	public static class NoFileExtensionFileUploadsBlockedException extends FileUploadException  {
		private static final long serialVersionUID = 1L;
		
	}
	

	/**
	 * All three values are upper-cased, e.g. ('strict', 'true', 'accept') stores STRICT, TRUE and
	 * ACCEPT.
	 */
	public static class MimeTypeRequiredException extends ApplicationException {
		public String required;
		public String switchAttr;
		public String switchValue;

		public MimeTypeRequiredException(String switchAttr,	String switchValue, String required) {
			this.required = required.toUpperCase();
			this.switchAttr = switchAttr.toUpperCase();
			this.switchValue = switchValue.toUpperCase();
		}
	}
		
	/**
	 * Base class for upload failures that upload and uploadAll may skip and record. canSkip
	 * defaults to true, and only the constructors taking a flag can clear it. The error struct is
	 * built on demand by getAsStruct.
	 */
	public static class FileUploadException extends ApplicationException {
	    private static final long serialVersionUID = 1L;
        private String clientFileName;
        private String clientFileExt;
        
        protected boolean canSkip = true;
        /**
         * getReason runs during field initialization, before subclass constructors, so overrides
         * must not rely on subclass fields; the overrides shown return constants.
         */
        private String reason = getReason();
        Struct struct; //we save this struct so that it can be used later in skipped exception handler.
        
        public FileUploadException() {
        }

        public FileUploadException(Throwable ex) {
            super(ex);
        }
        
        public FileUploadException(Throwable ex, String fileName, String fileExt, boolean canSkip)
        {
        	super(ex);
        	clientFileName = fileName;
        	clientFileExt = fileExt;
        	this.canSkip = canSkip;
        }

        public FileUploadException(String fileName, String fileExt, boolean canSkip) {
        	clientFileName = fileName;
        	clientFileExt = fileExt;
        	this.canSkip = canSkip;
        }
        
        public FileUploadException(String fileName, String fileExt) {
        	clientFileName = fileName;
        	clientFileExt = fileExt;
        }

        /**
         * Common keys are set first and populateError then adds the subclass fields; CLIENTFILE
         * joins name and extension with a dot, e.g. 'readme' and 'txt' give 'readme.txt'.
         */
        Struct getAsStruct() {
            struct = new Struct();
            struct.put("REASON", reason);           
            struct.put("DETAIL", getDetail());
    		struct.put("MESSAGE", getMessage());
            struct.put("CLIENTFILE", getClientFileName()+"."+getClientFileExt());//used for error message
            struct.put("CLIENTFILENAME", getClientFileName());//used for specific field
            struct.put("CLIENTFILEEXT", getClientFileExt());//used for specific field
            populateError();
            return struct;
        }

        protected void populateError()
        {
        }

        String getReason() {
            return FILE_UPLOAD_FAILURE;
        }
        
        public String getClientFileName() {
        	return clientFileName;
        }
        
        public void setClientFileName(String fileName) {
        	clientFileName = fileName;
        }
        
        public String getClientFileExt() {
        	return clientFileExt;
        }
        
        public void setClientFileExt(String fileExtension) {
        	clientFileExt = fileExtension;
        }
        
        public boolean canSkip()
        {
        	return canSkip;
        }
    }
    
	public static class FileGetStrictMimeTypeException extends ApplicationException {
		public FileGetStrictMimeTypeException(Throwable ex) {
			super(ex);
		}
	}
	
	/**
	 * Raised when the destination exists and nameconflict is null or 'error'; DEST carries the
	 * friendly destination path.
	 */
	public static class FileOverwriteException extends FileUploadException {
		private String dest;

		FileOverwriteException(String dest) {
			this.dest = getFriendlyPath(dest);
		}
		
		FileOverwriteException(String dest, String fileName, String fileExt) {
		    super (fileName, fileExt);
			this.dest = getFriendlyPath(dest);
		}
		
		
        public String getDest() {
            return dest;
        }
        
        protected void populateError() {
            struct.put("DEST", getDest());
        }
        
        String getReason() {
            return FILE_EXISTS;
        }
	}
	

	/**
	 * Skippable by default, but uploadAll and upload only record it with continueOnError.
	 */
	public static class EmptyFileUploadException extends FileUploadException {
		private String file;
		
		EmptyFileUploadException(String file, String fileName, String fileExt) {
		    super (fileName, fileExt);
			this.file = getFriendlyPath(file);
		}
		
		public String getFile() {
			return file;
		}
				
		String getReason() {
			return EMPTY_FILE;
		}
	}

	
	/**
	 * Raised when an upload's target directory does not exist or a move's existing destination is
	 * not writable; the upload wrappers rethrow it unchanged.
	 */
	public static class InvalidDestinationException extends ApplicationException {
		private String destination;

		InvalidDestinationException(String dest) {
			destination = getFriendlyPath(dest);
		}
		
		public String getDest() {
			return destination;
		}
	}
	
	public static class DestinationNotDefinedException extends
			ApplicationException {
	}
	
	public static class FileFieldNotDefinedException extends
        ApplicationException {
	}

	/**
	 * The static canSkip field hides rather than replaces the inherited instance field, so
	 * canSkip() still returns the inherited value, which is true here.
	 */
	public static class FormFileNotFoundException extends FileUploadException {
        private static final long serialVersionUID = 1L;
        public static final boolean canSkip = true;
    	private String fileField;
    	
    	FormFileNotFoundException(String field) {
    		this.fileField = field;
    	}
    	FormFileNotFoundException(String field, String fileName, String fileExt) {
        	super(fileName, fileExt);
    		this.fileField = field;
    	}
    	
	    public String getFileField() {
	        return fileField;
	    }
	    
        /**
         * The message key depends on whether a field name was given, and the result is cached in
         * msg for later calls.
         */
        public String getMessage() {
            if (msg == null) {
                if (fileField == null)
               		msg = getString(this, "messageNoFile", locale);
                else
	                msg = getString(this, "message", locale);
            }
            return msg;
        }
	  
        protected void populateError() {
            struct.put("FILEFIELD", getFileField());
        }
       
	    String getReason() {
	        return FORM_FILE_NOT_FOUND;
	    }
	}
	
	/**
	 * Comparator for sort specs such as 'SIZE DESC, NAME'. Columns are compared in the order added
	 * and the first non-zero result decides. Size, type, date and attribute values are cached per
	 * absolute path in fileAttribs for the sorter's lifetime, so each file is queried once per
	 * column during Arrays.sort.
	 */
	private final static class MultiColumnSorter implements Comparator {
		Map fileAttribs = new HashMap();
		HashMap ascending = new HashMap();
		ArrayList columns = new ArrayList();

		/**
		 * A token with a space splits into name and direction, descending only when it ends with
		 * 'DESC', e.g. 'DATELASTMODIFIED DESC' puts the newest first; a token without a space
		 * sorts ascending.
		 */
		public void add(String token) {
			String name;
			int index;
			if ((index = token.indexOf(" ")) != -1) {
				name = token.substring(0, index);
				if (token.endsWith("DESC"))
					ascending.put(name, Boolean.FALSE);
				else
					ascending.put(name, Boolean.TRUE);
			} else {
				name = token;
				ascending.put(token, Boolean.TRUE);
			}
			columns.add(name);
		}

		/**
		 * Name and directory come straight from the File, so the cache maps are only created when
		 * another column is used.
		 */
		private boolean needsMetadata() {
			boolean condn = false;
			String name = null;
			for (int i = 0; i < columns.size(); i++) {
				name = (String) columns.get(i);
				if (!name.equals("NAME") && !name.equals("DIRECTORY")) {
					condn = true;
					break;
				}
			}

			return condn;
		}

		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			int result = 0;
			int overall = 0;
			String filepath1 = null;
			String filepath2 = null;
			HashMap<String, String> fileMetadata1 = null;
			HashMap<String, String> fileMetadata2 = null;
			String[] attributes1 = null;
			String[] attributes2 = null;
			String value = null;
			
			if (needsMetadata()) {
				filepath1 = f1.getAbsolutePath();
				filepath2 = f2.getAbsolutePath();
				
				fileMetadata1 = (HashMap) fileAttribs.get(filepath1);
				if (fileMetadata1 == null) {
					fileMetadata1 = new HashMap<String, String>();
					fileAttribs.put(filepath1, fileMetadata1);
				}
				
				fileMetadata2 = (HashMap) fileAttribs.get(filepath2);
				if (fileMetadata2 == null) {
					fileMetadata2 = new HashMap<String, String>();
					fileAttribs.put(filepath2, fileMetadata2);
				}
			}
			for (int i = 0; i < columns.size(); i++) {
				String name = (String) columns.get(i);
				if (ascending.containsKey(name)) {
					if (name.equals("NAME")) {
						result = f1.getName().compareToIgnoreCase(f2.getName());
					} else if (name.equals("SIZE")) {
						Long flength1 = null;
						Long flength2 = null;

						value = null;

						if (fileMetadata1 != null) {
							value = fileMetadata1.get("SIZE");
							if (value != null)
								flength1 = Long.parseLong(value);
						}
						
						if (fileMetadata2 != null) {
							value = fileMetadata2.get("SIZE");
							if (value != null)
								flength2 = Long.parseLong(value);
						}
						
						// A missing cache entry is computed once and stored as a string, then
						// parsed back on later comparisons of the same file.
						if (flength1 == null) {
							flength1 = new Long(f1.length());
							fileMetadata1.put("SIZE", flength1.toString());
						}
						
						if (flength2 == null) {
							flength2 = new Long(f2.length());
							fileMetadata2.put("SIZE", flength2.toString());
						}
						
						long diff = flength1.longValue() < flength2
								.longValue() ? -1 : flength1
								.longValue() == flength2
								.longValue() ? 0 : 1;
						if (diff == 0)
							result = 0;
						else if (diff < 0)
							result = -1;
						else
							result = 1;
					}
					
					else if (name.equals("TYPE")) {
						Boolean isDirectory1 = null;
						Boolean isDirectory2 = null;
						
						value = null;
						
						if (fileMetadata1 != null) {
							value = fileMetadata1.get("TYPE");
							if (value != null) {
								isDirectory1 = Boolean.parseBoolean(value);
							}
						}
						
						if (fileMetadata2 != null) {
							value = fileMetadata2.get("TYPE");
							if (value != null) {
								isDirectory2 = Boolean.parseBoolean(value);
							}
						}
					
						if (isDirectory1 == null) {
							isDirectory1 = new Boolean(f1.isDirectory());
							fileMetadata1.put("TYPE", isDirectory1.toString());
						}
						
						if (isDirectory2 == null) {
							isDirectory2 = new Boolean(f2.isDirectory());
							fileMetadata2.put("TYPE", isDirectory2.toString());
						}
						
						// Directories sort before files in ascending order.
						if (isDirectory1.equals(isDirectory2))
							result = 0;
						else if (isDirectory1.booleanValue())
							result = -1;
						else
							result = 1;
					} 
					else if (name.equals("DATELASTMODIFIED")) {
						Long lastModified1 = null;
						Long lastModified2 = null;
						
						value = null;
						
						if (fileMetadata1 != null) {
							value = fileMetadata1.get("DATELASTMODIFIED");
							if (value != null) {
								lastModified1= Long.parseLong(value);
							}
						}
						
						if (fileMetadata2 != null) {
							value = fileMetadata2.get("DATELASTMODIFIED");
							if (value != null) {
								lastModified2 = Long.parseLong(value);
							}
						}
						
						if (lastModified1 == null) {
							lastModified1 = new Long(f1.lastModified());
							fileMetadata1.put("DATELASTMODIFIED", lastModified1.toString());
						}
						
						if (lastModified2 == null) {
							lastModified2 = new Long(f2.lastModified());
							fileMetadata2.put("DATELASTMODIFIED", lastModified2.toString());
						}
						
						// Older modification times sort first in ascending order.
						long diff = lastModified1.longValue() > lastModified2.longValue() ? 1
								: lastModified1.longValue() < lastModified2.longValue() ? -1 : 0;
						if (diff > 0)
							result = 1;
						else if (diff < 0)
							result = -1;
						else
							result = 0;
					}
					else if (name.equals("ATTRIBUTES")) {
						String attribString1 = null;
						String attribString2 = null;
						
						value = null;
						
						if (fileMetadata1 != null) {
							value = fileMetadata1.get("ATTRIBUTES");
							if (value != null) {
								attribString1 = value;
							}
						}
						
						if (fileMetadata2 != null) {
							value = fileMetadata2.get("ATTRIBUTES");
							if (value != null) {
								attribString2 = value;
							}
						}
						
						if (attribString1 == null) {
							attribString1 = DirFileUtils.getFileAttribString(f1);
							fileMetadata1.put("ATTRIBUTES", attribString1);
						}
						
						if (attribString2 == null) {
							attribString2 = DirFileUtils.getFileAttribString(f2);
							fileMetadata2.put("ATTRIBUTES", attribString2);
						}
						
						// Attribute strings are compared as plain strings, case-sensitively.
						result = attribString1.compareTo(attribString2);
					}
					else if (name.equals("DIRECTORY")) {
						// The directory column compares parent paths ignoring case.
						result = f1.getParent().compareToIgnoreCase(f2.getParent());
					}
					
					// DESC negates the column result, e.g. sizes 10 and 20 give -1, turned into 1
					// so the larger file comes first.
					result = ((Boolean) ascending.get(name)).booleanValue() == true ? result
							: result * -1;
					// Only the first non-zero column sets overall; later columns are still
					// computed but do not change the result.
					if (overall == 0)
						overall = result;
				}
			}
			return overall;
		}
	}

	/**
	 * type names the rejected attribute, 'accept' or 'block'.
	 */
	public static class InvalidValueException extends ApplicationException {
		private final String type;
		InvalidValueException(String type) {
			this.type = type;
		}
		
		public String getType(){
			return type;
		}
	}
	
    public static class InvalidFileFilterException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
	
	/**
	 * Distinct from java.nio.file.InvalidPathException, which getCanonicalPath catches by its full
	 * name and converts into this one.
	 */
	public static class InvalidPathException extends ApplicationException {
		private final String path;
		public InvalidPathException(String path) {
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
	}

	public static class EmptyFileExtensionException extends ApplicationException {
	}
	
	/**
	 * Raised by isExtensionAllowed with the extension found and the allowed list.
	 */
	public static class InvalidFileExtensionException extends ApplicationException {
        private String allowedExtensions;
        private String extension;
        
        public InvalidFileExtensionException() {
        }
        
        public InvalidFileExtensionException (String extension, String allowedExtensions) {
            this.extension = extension;
            this.allowedExtensions = allowedExtensions;
        }
        
        public InvalidFileExtensionException(String extension, String allowedExtensions, Throwable throwable) {
            this.extension = extension;
            this.allowedExtensions = allowedExtensions;
        }
        
        public String getAllowedExtensions() {
            return allowedExtensions;
        }
        
        public String getExtension() {
            return extension;
        }
    }
}
