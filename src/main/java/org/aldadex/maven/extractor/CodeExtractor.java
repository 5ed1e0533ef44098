/*
 * Walks a directory tree recursively, reading each Java source file line by line and copying the
 * lines between "@extract <name>" and "@extract-end" markers into one DocBook chapter file, each
 * section wrapped in a titled simplesect and programlisting. The output writer is created lazily
 * on the first start marker and shared across all files, so the chapter file is only written when
 * at least one marker exists. Execute must call close after the whole walk to append the closing
 * chapter tag. Inside a section, @skip and @ignore markers suppress lines until their matching end
 * marker, with @skip leaving an indented two-line colon placeholder.
 */
package org.aldadex.maven.extractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Scans a source directory for Java files and writes the code sections marked with
 * extract annotations into a single DocBook chapter (extracts.xml) in the output directory.
 *
 * @goal extract
 */
public class CodeExtractor extends AbstractMojo {
    
    private final static String LINE_END = "\n";

	
	protected static final String startAnnotation = "@extract ";
	protected static final String endAnnotation = "@extract-end";
	
	
	/**
     * @parameter
     * @required
     */
    private File outputDirectory;

    /**
     * @parameter
     */
    private File inputDirectory;
    
    /**
     * @parameter
     */
    private boolean useDefaultExcludes;
    
 
   
    
	/**
	 * Shared by all files; stays null until the first start marker, in which case close writes
	 * nothing.
	 */
	private BufferedWriter writer = null;
    
    
    /**
     * Extracts the annotated code from the input directory into the output directory.
     */
    public void execute() throws MojoExecutionException {
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        
        try {
            extractCode(inputDirectory);
            // Close appends the closing chapter tag, so it runs once after the whole walk rather
            // than after each file.
            close();
        } catch (Exception e) {
            throw new MojoExecutionException("Error extracting code ", e);
        }
    }

    public void extractCode(File sourceDir) throws Exception {

    	// Hidden directories such as ".git" are skipped only when useDefaultExcludes is set; the
    	// input directory itself is tested too.
    	if (sourceDir.getName().startsWith(".") && useDefaultExcludes)
    	    return;
    	

    	System.out.println("Extracting dir " + sourceDir);
    	File[] elements = sourceDir.listFiles();
    	for (int i = 0; i < elements.length; i++) {
    		File file = elements[i];
    		if (file.isDirectory()) {
    			extractCode(file);
    		}
    		else if (file.getName().endsWith(".java") && ! file.getName().equals("Extractor.java")) {
    		    // Files named Extractor.java are excluded from extraction by name.
    		    extractAnnotatedCode(file);
    		}
    		
    	}
    	
    }
    
    private void close() throws Exception {
    	if (writer != null) {
    		closeFile(writer);
    	}
    }

	public void extractAnnotatedCode(final File file) throws Exception {
		System.out.println("Extracting file " + file.getName());

		String line = null;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

		boolean extract  = false;
		boolean skip = false;
		
		try {
		while ((line = reader.readLine()) != null) {
			
			if (extract) {
			
				// End markers are tested first because "@skip-end" also contains "@skip" and would
				// otherwise start a new skip.
				if (line.contains("@skip-end") || line.contains("@ignore-end")) {
					skip = false;
				} else {
				
					if (line.contains("@skip")) {
						// placeholder lines, indented like the skipped block
						StringBuffer skipping = new StringBuffer();
						// Counts leading spaces only, so a tab ends the indent; "    // @skip"
						// yields the placeholder "    :".
						for(int i = 0; line.charAt(i) == ' '; i++) {
							skipping.append(" ");
						}

						skipping.append(":");
						
						writer.write(skipping.toString());
						writer.newLine();

						writer.write(skipping.toString());
						writer.newLine();
						skip = true;
					}
					else if (line.contains("@ignore")) {
						skip = true;
					}
					
					
					else if (line.contains(endAnnotation)) {
						// Tested before the skip flag, so an end marker closes the section even
						// inside a skipped block.
						writer.write("</programlisting></simplesect>");
						writer.newLine();
						extract = false;
					}
					else if (!skip) {
					    
						writer.append(convertToXml(line));
						writer.newLine();
					}
				}
				
			}
			else {
			    
			    // Outside a section only start markers matter; a stray end or skip marker is
			    // ignored.
			    if (line.contains(startAnnotation)) {
			        
			    	if (writer == null) {
    	    			writer = createXiIncludeFile();
    				}
    				
    				String fileName = file.getName();
    				// For Foo.java with "@extract main", the title and id both become "Foo_main".
    				fileName = fileName.substring(0, fileName.lastIndexOf('.')).trim();
    				
    				int pos = line.indexOf(startAnnotation);
    				// Everything after the marker is the name, trimmed, so "// @extract  demo "
    				// gives "demo".
    				String section = line.substring(pos + startAnnotation.length()).trim();  
    				
    				
    				
    				extract = true;
    				
    				writer.newLine();
    				writer.write("<simplesect><title>" + convertToXml(fileName + "_" + section) + "</title>");
    				// ConvertToXml leaves double quotes alone, so they are turned into &quot; here
    				// for the attribute value.
    				writer.write("<programlisting id=\"" + convertToXml(fileName + "_" + section).replace("\"", "&quot;") + "\">");
    				
    			}
			}
		}
		} finally {
			reader.close();
		}
	}

	/**
	 * Each character is mapped once, so "&lt;" in source becomes "&amp;lt;".
	 */
	private String convertToXml(String line) {
	    StringBuffer output = new StringBuffer();
        
	    for (int i = 0; i < line.length(); i++) {
	        char c = line.charAt(i);
	        // Only &, < and > are replaced; quotes and all other characters pass through
	        // unchanged.
	        switch (c) {
	            case '&':
	                output.append("&amp;");
	                break;
	        
	            case '<':
	                output.append("&lt;");
	                break;

	            case '>':
	                output.append("&gt;");
	                break;
	                
	            default:
	                output.append(c);
	                break;
	        }
	    }
	    
	    return output.toString();
	}

	public BufferedWriter createXiIncludeFile() throws Exception {
		// Any existing extracts.xml is overwritten; execute has already created the output
		// directory.
		File targetFile = new File(outputDirectory, "extracts.xml");

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
		
		// The header uses "\n" while later lines use newLine, which follows the platform line
		// separator.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LINE_END);
		writer.write("<!DOCTYPE chapter PUBLIC \"-//OASIS//DTD DocBook XML V4.5//EN\"" + LINE_END);
		writer.write("\"http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd\">" + LINE_END);
		writer.write("<chapter>" + LINE_END);
		writer.write("<title>Code extracts</title>" + LINE_END);
		return writer;
	}
	
	public void closeFile(BufferedWriter writer) throws Exception {
		writer.write("" );
		writer.newLine();
		
		// Closes the chapter opened in createXiIncludeFile; without it the output is not
		// well-formed XML.
		writer.write("</chapter>" );
		writer.flush();
		writer.close();
		
	}

}
