package com.quatatia.salesforce.jira.backup;

import com.quatatia.salesforce.ZProcessState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips the backup bundle and formats elapsed times for the log.
 */
public class ZBackupManager {

    public String formatInterval(long millis) {
        return new ZProcessState(false).formatInterval(millis);
    }

    public File createTempZipFile(String name) throws IOException {
        return Files.createTempFile(name, ".zip").toFile();
    }

    /**
     * Each file goes into the zip under the entry name at the same position.
     */
    public void zipFileListWithCustomNames(List<File> files, List<String> entryNames, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.size(); i++) {
                out.putNextEntry(new ZipEntry(entryNames.get(i)));
                Files.copy(files.get(i).toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts one entry into destDir, or returns null when the zip has no such entry.
     */
    public File unzipFileByName(File zip, String destDir, String entryName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            File out = new File(destDir, new File(entryName).getName());
            try (InputStream in = zipFile.getInputStream(entry)) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return out;
        }
    }

}
