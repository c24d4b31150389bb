/*
 * Holds the text of a decoded QR code and decides whether it may be offered as a web link. The
 * constructor parses the trimmed text as a URI. It sets webUrl and host only for http or https
 * addresses that have a host, no user info, a port no higher than 65535 and no hidden control
 * characters. Otherwise both stay null, and label offers to show the raw text instead.
 */
package net.sourceforge.ralsario;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class ExCameraQrContent {
    public final String text;
    public final String host;
    public final String webUrl;

    public ExCameraQrContent(String text) {
        this.text = text;
        String openableUrl = null;
        String openableHost = null;
        try {
            String trimmed = text.trim();
            // Text that is not a valid URI throws here; both fields then stay null, while text
            // keeps the untrimmed input.
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            boolean web = ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getPort() <= 65535
                    && !hasHiddenControls(trimmed);
            if (web) {
                // toASCIIString percent-encodes non-ASCII characters, so the stored link is plain
                // ASCII.
                openableUrl = uri.toASCIIString();
                openableHost = uri.getHost().toLowerCase(Locale.ROOT);
            }
        } catch (URISyntaxException ignored) {
        }
        webUrl = openableUrl;
        host = openableHost;
    }

    // Detects control and bidirectional formatting characters that could disguise a URL.
    private static boolean hasHiddenControls(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // trim has already removed control characters at both ends, so this only catches ones
            // inside the text, such as an embedded newline.
            if (Character.isISOControl(character)
                    || character == '\u200E'
                    || character == '\u200F'
                    || (character >= '\u202A' && character <= '\u202E')
                    || (character >= '\u2066' && character <= '\u2069')) {
                return true;
            }
        }
        return false;
    }

    public String label() {
        return webUrl == null ? "Vis QR-innhold" : "Åpne " + host;
    }
}
