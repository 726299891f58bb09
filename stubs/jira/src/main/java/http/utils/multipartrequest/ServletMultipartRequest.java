// Stand-in for Pell's multipart parser, which webwork 1.4's MultiPartRequestWrapper uses: reads the parts the container parsed.
package http.utils.multipartrequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class ServletMultipartRequest {
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();
    private final Map<String, Part> fileParts = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public ServletMultipartRequest(ServletRequest request, int maxSize, String encoding) throws IOException {
        this(request, null, maxSize, encoding);
    }

    public ServletMultipartRequest(ServletRequest request, String saveDir, int maxSize, String encoding) throws IOException {
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        try {
            // Pell's parser reads and splits the request body itself. This stub instead takes the
            // parts the container has already parsed. A container does that only for a servlet
            // with multipart configuration.
            for (Part part : ((HttpServletRequest) request).getParts()) {
                // Pell's parser compares the request's whole content length with maxSize. Here
                // each part is checked on its own, so several parts below the limit can together
                // pass it.
                if (part.getSize() > maxSize) {
                    throw new IOException("Posted file " + part.getSubmittedFileName() + " is larger than " + maxSize + " bytes");
                }
                if (part.getSubmittedFileName() == null) {
                    try (InputStream in = part.getInputStream()) {
                        parameters.computeIfAbsent(part.getName(), k -> new ArrayList<>()).add(new String(in.readAllBytes(), charset));
                    }
                } else if (!part.getSubmittedFileName().isEmpty()) {
                    fileParts.put(part.getName(), part);
                    if (saveDir != null) {
                        Path file = Files.createTempFile(Path.of(saveDir), "upload", "-" + getBaseFilename(part.getName()));
                        try (InputStream in = part.getInputStream()) {
                            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                        files.put(part.getName(), file.toFile());
                    }
                }
            }
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    public String getURLParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.get(0);
    }

    public Enumeration<String> getURLParameters(String name) {
        return Collections.enumeration(parameters.getOrDefault(name, List.of()));
    }

    public Enumeration<String> getFileParameterNames() {
        return Collections.enumeration(fileParts.keySet());
    }

    public String getBaseFilename(String name) {
        Part part = fileParts.get(name);
        return part == null ? null : Path.of(part.getSubmittedFileName().replace('\\', '/')).getFileName().toString();
    }

    public String getContentType(String name) {
        Part part = fileParts.get(name);
        return part == null ? null : part.getContentType();
    }

    public File getFile(String name) {
        return files.get(name);
    }

    public InputStream getFileContents(String name) throws IOException {
        Part part = fileParts.get(name);
        return part == null ? null : new ByteArrayInputStream(part.getInputStream().readAllBytes());
    }
}
