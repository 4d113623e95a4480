/*
 * Checks whether an image file looks complete from its first two and last two bytes, matching JPEG
 * or PNG markers, and copies one stream into another in 1 KB chunks.
 */
package com.calravio.pickit.common.lazylist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	public static boolean imageFileIsOK(File fileToTest) {
		boolean isOK = false;
		FileInputStream fis = null;
		try {
			long length = fileToTest.length();
			fis = new FileInputStream(fileToTest);
			int header1 = fis.read();
			int header2 = fis.read();

			// Skip to Footer
			long skip = length - 2 - 2;
			// After the two header reads, skipping length minus 4 leaves only the last two bytes:
			// a 100-byte file is left at position 2 + 96 = 98.
			fis.skip(skip);

			int footer1 = fis.read();
			int footer2 = fis.read();
			// JPEG starts with FF D8 and ends with FF D9; PNG starts with 89 50 and ends with 60 82
			if ((header1 == 0xff || header1 == 0x89)
					&& (header2 == 0xd8 || header2 == 0x50)
					&& (footer1 == 0xff || footer1 == 0x60)
					&& (footer2 == 0xD9 || footer2 == 0x82)) {
				isOK = true;
			}
		} catch (Exception e) {
			// Any failure, such as a missing file, reports the file as not OK.
			isOK = false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return isOK;
	}

    /**
     * Writes only the count each read returns and stops at -1; neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        try
        {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            while(true)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(IOException ex){ throw ex; }
    }
}
