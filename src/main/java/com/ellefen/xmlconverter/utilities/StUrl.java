package com.ellefen.xmlconverter.utilities;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A URL resolved against a base and brought to one canonical form. Plain paths become file:
 * URLs ("c:\x" is a Windows path, not the scheme "c"), backslashes become slashes, and file: URLs
 * are written "file:///path" with "." and ".." segments removed; other URLs are kept as given.
 * "converter:" and "adapter:" URLs are AdapterUrl instances. Nothing is opened here.
 */
public class StUrl
{
    private final String m_canonical;
    private final String m_protocol;
    private final String m_localFilePath;

    protected StUrl(String canonical, String protocol, String localFilePath)
    {
        m_canonical = canonical;
        m_protocol = protocol;
        m_localFilePath = localFilePath;
    }

    public static StUrl newInstance(String href)
    {
        return newInstance(href, null);
    }

    /**
     * @param base the URL or path href is relative to; null for the current directory
     */
    public static StUrl newInstance(String href, String base)
    {
        String scheme = schemeOf(href);
        if ("converter".equals(scheme) || "adapter".equals(scheme))
            return AdapterUrl.create(href, scheme, base);
        if (scheme != null && !scheme.equals("file"))
            return new StUrl(href, scheme, null);

        String path = href.replace('\\', '/');
        String authority = "";
        if (scheme != null)
        {
            // file: URL
            path = path.substring(5);
            if (path.startsWith("//"))
            {
                int slash = path.indexOf('/', 2);
                authority = path.substring(2, slash < 0 ? path.length() : slash);
                path = slash < 0 ? "/" : path.substring(slash);
                if (authority.equalsIgnoreCase("localhost"))
                    authority = "";
            }
            path = decode(path);
        }
        if (isDrivePath(path))
            path = '/' + path;
        if (!path.startsWith("/"))
        {
            StUrl baseUrl = base == null ? currentDirectory() : newInstance(base, null);
            if (baseUrl instanceof AdapterUrl)
                baseUrl = ((AdapterUrl) baseUrl).getTailUrl() == null ? currentDirectory() : ((AdapterUrl) baseUrl).getTailUrl();
            if (baseUrl.getLocalFilePath() == null)
                return new StUrl(resolve(baseUrl.getCanonical(), path), schemeOf(baseUrl.getCanonical()), null);
            URI baseUri = URI.create(baseUrl.getCanonical());
            authority = baseUri.getAuthority() == null ? "" : baseUri.getAuthority();
            path = baseUri.getPath().substring(0, baseUri.getPath().lastIndexOf('/') + 1) + path;
        }
        else if (scheme == null && base != null && !path.startsWith("//"))
        {
            // an absolute path keeps the server of a base that is not local
            StUrl baseUrl = newInstance(base, null);
            if (!(baseUrl instanceof AdapterUrl) && baseUrl.getLocalFilePath() == null)
                return new StUrl(resolve(baseUrl.getCanonical(), path), schemeOf(baseUrl.getCanonical()), null);
        }
        return fileUrl(authority, path);
    }

    /**
     * @return the lower-case scheme, or null for a plain path; a single letter is a drive
     */
    static String schemeOf(String href)
    {
        int i = 0;
        while (i < href.length())
        {
            char c = href.charAt(i);
            if (c == ':')
                return i < 2 ? null : href.substring(0, i).toLowerCase();
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')))
                return null;
            i++;
        }
        return null;
    }

    private static boolean isDrivePath(String path)
    {
        return path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0));
    }

    private static StUrl currentDirectory()
    {
        return fileUrl("", System.getProperty("user.dir").replace('\\', '/') + '/');
    }

    /**
     * Resolves a relative reference against a URL that is not a local file.
     */
    private static String resolve(String base, String href)
    {
        try
        {
            return new URL(new URL(base), href).toString();
        }
        catch (Exception e)
        {
            try
            {
                return URI.create(base).resolve(new URI(null, null, href, null)).toString();
            }
            catch (Exception e2)
            {
                return href;
            }
        }
    }

    /**
     * Builds the canonical file: URL from an absolute path, removing "." and "..".
     */
    private static StUrl fileUrl(String authority, String path)
    {
        try
        {
            // several leading slashes, as in "file:///" + "/abs", stand for one
            if (authority.length() == 0)
                path = path.replaceFirst("^/+", "/");
            if (isDrivePath(path.substring(1)))
                path = "/" + Character.toUpperCase(path.charAt(1)) + path.substring(2);
            path = new URI(null, null, path, null).normalize().getPath();
            String canonical = new URI("file", authority, path, null, null).toString();
            String local;
            if (authority.length() > 0)
                local = "//" + authority + path;
            else if (isDrivePath(path.substring(1)))
                local = path.substring(1);
            else
                local = path;
            return new StUrl(canonical, "file", local);
        }
        catch (Exception e)
        {
            return new StUrl("file://" + authority + path, "file", path);
        }
    }

    /**
     * Decodes %XX escapes as UTF-8; other characters stay as they are.
     */
    private static String decode(String s)
    {
        if (s.indexOf('%') < 0)
            return s;
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
            {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            if (bytes.size() > 0)
            {
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            sb.append(c);
        }
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    public String getCanonical()
    {
        return m_canonical;
    }

    /**
     * @return the scheme in lower case, e.g. "file" or "converter"
     */
    public String getProtocol()
    {
        return m_protocol;
    }

    /**
     * @return the local path of a file: URL, null for any other URL
     */
    public String getLocalFilePath()
    {
        return m_localFilePath;
    }

    public String toString()
    {
        return m_canonical;
    }
}
