/*
 * Turns a media URL, given directly or in a Bundle with a protocol info string, into a URI plus a
 * MIME type, and answers whether it is an image, a video or castable. parse derives the MIME type
 * from the path's file extension through EXTENSION_MIME_TYPES, falling back to plain "audio".
 * fromBundle prefers the content format field of "protoinfo" and parses the URL only when that
 * field is missing or "*". isChromecastSupported checks the MIME type, then the extension, against
 * CAST_SUPPORTED_TYPES and caches the answer. Instances come only from these two factories and
 * compare and hash by URI alone.
 */
package de.zalriza.android.fritzappmedia.service;

import android.os.Bundle;
import android.text.TextUtils;

import de.zalriza.fundamentals.logger.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapper class for information used to describe media URLs. Describes the MIME type and file types
 * accepted and recognized by various devices (Chromecast)
 */
public class MediaUrl
{
    /**
     * Primary MIME categories; their names are compared, ignoring case, with the part of mediaType
     * before the slash.
     */
    private static enum MediaType
    {
        AUDIO, VIDEO, IMAGE
    }

    /**
     * Maps a lower-case extension without its dot to a MIME type; entries mapped to a bare "audio"
     * carry only the primary type, which matchesType still recognizes.
     */
    private static final Map<String, String> EXTENSION_MIME_TYPES = new HashMap<String, String>();
    /**
     * Holds full MIME types, checked against mediaType, and dot-prefixed extensions, checked
     * against the path in the fallback of isChromecastSupported.
     */
    private static final List<String> CAST_SUPPORTED_TYPES = new ArrayList<String>();

    private URI uri = null;
    private String mediaType = null;
    /**
     * Cached answer of isChromecastSupported, null until it is first asked.
     */
    private Boolean castSupported = null;

    static
    {
        EXTENSION_MIME_TYPES.put("jpg", "image/jpeg");
        EXTENSION_MIME_TYPES.put("jpeg", "image/jpeg");
        EXTENSION_MIME_TYPES.put("jpe", "image/jpeg");
        EXTENSION_MIME_TYPES.put("png", "image/png");
        EXTENSION_MIME_TYPES.put("gif", "image/gif");
        EXTENSION_MIME_TYPES.put("bmp", "image/bmp");
        EXTENSION_MIME_TYPES.put("webp", "image/webp");
        EXTENSION_MIME_TYPES.put("mp2", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("mp3", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("mp2a", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("m2a", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("mpga", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("mp3a", "audio/mpeg");
        EXTENSION_MIME_TYPES.put("mp4a", "audio/mp4");
        EXTENSION_MIME_TYPES.put("wav", "audio/x-wav");
        EXTENSION_MIME_TYPES.put("ogg", "audio/ogg");
        EXTENSION_MIME_TYPES.put("oga", "audio/ogg");
        EXTENSION_MIME_TYPES.put("spx", "audio/ogg");
        EXTENSION_MIME_TYPES.put("mka", "audio/x-matroska");
        EXTENSION_MIME_TYPES.put("aac", "audio/x-aac");
        EXTENSION_MIME_TYPES.put("wma", "audio/x-ms-wma");
        EXTENSION_MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        EXTENSION_MIME_TYPES.put("ram", "audio/x-pn-realaudio");
        EXTENSION_MIME_TYPES.put("mid", "audio/sp-midi");
        EXTENSION_MIME_TYPES.put("xmf", "audio");
        EXTENSION_MIME_TYPES.put("mxmf", "audio");
        EXTENSION_MIME_TYPES.put("rtttl", "audio");
        EXTENSION_MIME_TYPES.put("rtx", "audio");
        EXTENSION_MIME_TYPES.put("ota", "audio");
        EXTENSION_MIME_TYPES.put("imy", "audio");
        EXTENSION_MIME_TYPES.put("flac", "audio/flac");
        EXTENSION_MIME_TYPES.put("fla", "audio/flac");
        EXTENSION_MIME_TYPES.put("mp4", "video/mp4");
        EXTENSION_MIME_TYPES.put("mp4v", "video/mp4");
        EXTENSION_MIME_TYPES.put("mpg4", "video/mp4");
        EXTENSION_MIME_TYPES.put("ts", "video/mp2t");
        EXTENSION_MIME_TYPES.put("3gp", "video/3gpp");
        EXTENSION_MIME_TYPES.put("ogv", "video/ogg");
        EXTENSION_MIME_TYPES.put("mov", "video/quicktime");
        EXTENSION_MIME_TYPES.put("qt", "video/quicktime");
        EXTENSION_MIME_TYPES.put("mpeg", "video/mpeg");
        EXTENSION_MIME_TYPES.put("mpg", "video/mpeg");
        EXTENSION_MIME_TYPES.put("mpe", "video/mpeg");
        EXTENSION_MIME_TYPES.put("m1v", "video/mpeg");
        EXTENSION_MIME_TYPES.put("m2v", "video/mpeg");
        EXTENSION_MIME_TYPES.put("flv", "video/flv");
        EXTENSION_MIME_TYPES.put("mkv", "video/x-matroska");
        EXTENSION_MIME_TYPES.put("mk3d", "video/x-matroska");
        EXTENSION_MIME_TYPES.put("mks", "video/x-matroska");
        EXTENSION_MIME_TYPES.put("avi", "video/x-msvideo");
        EXTENSION_MIME_TYPES.put("asf", "video/x-ms-asf");
        EXTENSION_MIME_TYPES.put("asx", "video/x-ms-asf");
        EXTENSION_MIME_TYPES.put("vob", "video/x-ms-vob");
        EXTENSION_MIME_TYPES.put("wmv", "video/x-ms-wmv");
        EXTENSION_MIME_TYPES.put("webm", "video/webm");

        CAST_SUPPORTED_TYPES.add("image/jpeg");
        CAST_SUPPORTED_TYPES.add("image/png");
        CAST_SUPPORTED_TYPES.add("image/gif");
        CAST_SUPPORTED_TYPES.add("image/bmp");
        CAST_SUPPORTED_TYPES.add("image/webp");

        CAST_SUPPORTED_TYPES.add("audio/x-wav");
        CAST_SUPPORTED_TYPES.add("video/webm");

        // Has a leading dot because the extension fallback keeps the dot, so this entry can only
        // match a path ending in .mp3, never a MIME type.
        CAST_SUPPORTED_TYPES.add(".mp3");
    }

    private MediaUrl()
    {
    }

    /**
     * Try to parse the specified media URL.
     *
     * @param url Media URL to parse
     * @return {@link MediaUrl} wrapper class, null if either url is empty or invalid
     */
    public static MediaUrl parse(final String url)
    {
        MediaUrl result = null;
        if (!TextUtils.isEmpty(url))
        {
            try
            {
                result = new MediaUrl();
                result.uri = URI.create(url);

                // getPath is null for opaque URIs such as mailto:x; that case is thrown below and
                // becomes a null result in the catch.
                String path = result.uri.getPath();
                if (path != null)
                {
                    // A path without any dot leaves mediaType null, so isImage and isVideo return
                    // false for it.
                    int e = path.lastIndexOf(".");
                    // URI: parse file name extension to find out MIME type
                    if (e >= 0)
                    {
                        // Only the text after the last dot counts, lower-cased; e.g.
                        // /music/Track.MP3 gives "mp3" and so audio/mpeg. A dot in a directory
                        // also counts when the file name has none: /v1.2/song gives "2/song",
                        // which is unknown and becomes "audio".
                        result.mediaType = EXTENSION_MIME_TYPES.get(path.substring(e + 1).toLowerCase
                                (Locale.US));
                        if (result.mediaType == null)  // unknown extension: assume audio
                            result.mediaType = MediaType.AUDIO.toString().toLowerCase(Locale.US);
                    }
                }
                else
                {
                    throw new IllegalArgumentException("No path in URI.");
                }

                Logger.debug("MediaUrl", "uri (" + result.mediaType + "): " + result.uri);
            }
            catch (Exception e)
            {
                // A URL that URI.create rejects, such as one containing a space, ends here, and
                // the method returns null instead of throwing.
                Logger.error("MediaUrl", String.format("Error parsing media URI \"%s\"", url), e);
                result = null;
            }
        }

        return result;
    }

    /**
     * Try and create a {@link MediaUrl} instance using a {@link Bundle} with the keys "url" and
     * "protoinfo". The MIME type is taken from the "protoinfo" string; if it has none, the URL is
     * parsed with {@link #parse(String)}.
     *
     * @param args Bundle holding the media URL
     * @return {@link MediaUrl} wrapper class
     */
    public static MediaUrl fromBundle(final Bundle args)
    {
        MediaUrl result = null;

        if (args != null)
        {
            String mediaType = null;

            String protocolString = args.getString("protoinfo");
            if (protocolString != null)
            {
                // "protoInfo" string is formatted as:
                //
                // [protocol]:[network]:[contentformat]:[additionalinfo]
                //
                // "contentformat" holds the MIME type, "*" if unspecified
                String[] protoInfoFields = protocolString.split(":");
                // Fewer than three fields or a "*" leave mediaType null, which sends the URL
                // through parse; e.g. "http-get:*:audio/mpeg:*" yields audio/mpeg.
                if ((protoInfoFields.length > 2) && !protoInfoFields[2].equals("*"))
                {
                    mediaType = protoInfoFields[2];
                }
            }

            String mediaUri = args.getString("url");
            // A missing or empty url yields null, even when protoinfo holds a valid type.
            if (!TextUtils.isEmpty(mediaUri))
            {
                // With a MIME type from protoinfo, the extension table is bypassed and no path is
                // required, unlike in parse.
                if (!TextUtils.isEmpty(mediaType))
                {
                    try
                    {
                        result = new MediaUrl();
                        result.uri = URI.create(mediaUri);
                        result.mediaType = mediaType;
                    }
                    catch (Exception e)
                    {
                        result = null;
                        Logger.error("MediaUrl", String.format("Error parsing media URI " +
                                "\"%s\"", mediaUri), e);
                    }
                }
                else
                {
                    result = MediaUrl.parse(mediaUri);
                }
            }
        }

        return result;
    }

    public String getUri()
    {
        // uri is set on every instance the factories return, since both drop the instance when
        // URI.create fails.
        return uri.toString();
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public boolean isChromecastSupported()
    {
        // Computed on the first call and cached; mediaType and uri do not change after creation,
        // so the answer stays valid.
        if (castSupported == null)
        {
            castSupported = false;
            if (!TextUtils.isEmpty(mediaType))
            {
                // Only exact MIME types in the list match, e.g. image/png; audio/mpeg is not
                // listed, so MP3 files depend on the extension check below.
                castSupported = CAST_SUPPORTED_TYPES.contains(mediaType);
            }
            if (!castSupported)
            { // fall back to the file name extension
                String path = uri.getPath();
                if (path != null)
                {
                    int e = path.lastIndexOf(".");
                    if (e >= 0)
                    {
                        // Unlike in parse, the substring keeps the dot; e.g. /a/Song.MP3 gives
                        // ".mp3", which matches the dot-prefixed entry.
                        castSupported = CAST_SUPPORTED_TYPES.contains(path.substring(e).toLowerCase(
                                Locale.US));
                    }
                }
            }
        }

        return castSupported;
    }

    public boolean isImage()
    {
        return matchesType(MediaType.IMAGE);
    }

    public boolean isVideo()
    {
        return matchesType(MediaType.VIDEO);
    }

    private boolean matchesType(MediaType type)
    {
        // e > 0 requires a non-empty primary part, so "video/mp4" compares "video" with VIDEO.
        // Without a slash the whole string is compared, so a bare "audio" matches AUDIO and null
        // matches nothing.
        int e = mediaType == null ? -1 : mediaType.indexOf('/');
        if (e > 0) // mime type -> primary component
        {
            return type.toString().equalsIgnoreCase(mediaType.substring(0, e));
        }

        // Fallback
        return type.toString().equalsIgnoreCase(mediaType);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("MediaUrl {");
        builder.append(mediaType).append(", ").append(uri);

        // The Chromecast check runs here, so logging an instance also fills the cache.
        if (isChromecastSupported())
        {
            builder.append(", chromecast supported");
        }
        builder.append("}");

        return builder.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result;

        if (this == o)
        {
            result = true;
        }
        else if (!(o instanceof MediaUrl))
        {
            result = false;
        }
        else
        {
            MediaUrl that = (MediaUrl) o;
            result = uri.equals(that.uri);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Depends only on uri, consistent with equals; the result is 527 plus the URI's hash.
        return 17 * 31 + uri.hashCode();
    }
}
