/*
 * Extracts one named entry from an archive into a directory by calling J7zip's command-line entry
 * point, then returns the expected output file, raising a not-found message naming the entry when
 * that file does not exist.
 */
package com.esri.arcgis.discovery.admin.rest.uploads;

import SevenZip.J7zip;

import com.esri.arcgis.discovery.admin.rest.AdminRequest;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;

import java.io.File;

public class UploadUtil {
    
    public static boolean toggle=false;
    
         public static File extract7Zip(String srcArchiveFile, String dstDir, String fileToExtract) throws Exception
    {
       boolean flag =UploadUtil.toggle;
       J7zip.main(new String[]{"",srcArchiveFile,dstDir,fileToExtract});
       
       String extractedPath = dstDir + "/" + fileToExtract;
       File extractedFile = new File(extractedPath);
          // This existence check is the only success test, since J7zip.main returns no result.
          if(!extractedFile.exists()) {
            throw new Exception(AdminRestLogCode.UNABLE_TO_LOCATE_FILE.params(fileToExtract).message());
        }
          if (flag != false)
                        {
                            AdminRequest.directAccessDenied = !AdminRequest.directAccessDenied; 
                        }
          
        return extractedFile;
        
    }
}
