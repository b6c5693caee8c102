/*
 * Reduces a raw SSDP packet to a device identifier and a description URL. Only a 200 search
 * response, or a NOTIFY announcing alive or update, passes; it must also carry an absolute http(s)
 * LOCATION with a host. Any other input yields null.
 */
package com.peldevia.dlna;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parsed SSDP response. Instances are only constructed when the packet is a
 * search response or an alive/update NOTIFY carrying an http(s) LOCATION
 * header; use {@link #parse(String)} to obtain one, or null when the packet
 * is unusable.
 */
final class SsdpResponse {
  final String deviceUsn;
  final String location;

  private SsdpResponse(String deviceUsn, String location) {
    this.deviceUsn = deviceUsn;
    this.location = location;
  }

  static SsdpResponse parse(String packet) {
    // Splits on LF or CRLF. A packet made only of line breaks, such as "\n", splits to an empty
    // array because trailing empty strings are dropped. A null packet throws NullPointerException
    // here.
    final String[] lines = packet.split("\\r?\\n");
    if (lines.length == 0) {
      return null;
    }

    // "HTTP/1.1 200 OK" splits into HTTP/1.1, 200, OK and counts as a search response, while
    // "NOTIFY * HTTP/1.1" counts as a notify.
    final String[] statusParts = lines[0].trim().split("\\s+");
    final boolean searchResponse = statusParts.length >= 2
      && statusParts[0].startsWith("HTTP/")
      && "200".equals(statusParts[1]);
    final boolean aliveNotify = statusParts.length >= 2
      && "NOTIFY".equalsIgnoreCase(statusParts[0])
      && "*".equals(statusParts[1]);
    if (!searchResponse && !aliveNotify) {
      return null;
    }

    final Map<String, String> headers = new HashMap<>();
    // Headers stop at the first blank line. Names are upper-cased with Locale.ROOT so lookups
    // ignore case, lines with no colon or a leading colon are skipped, and a repeated header keeps
    // its last value.
    for (int i = 1; i < lines.length; i++) {
      if (lines[i].trim().isEmpty()) {
        break;
      }
      final int colon = lines[i].indexOf(':');
      if (colon <= 0) {
        continue;
      }
      headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
    }
    // A NOTIFY whose NTS is byebye or absent is rejected.
    if (aliveNotify
      && !"ssdp:alive".equalsIgnoreCase(headers.get("NTS"))
      && !"ssdp:update".equalsIgnoreCase(headers.get("NTS"))) {
      return null;
    }
    final String location = headers.get("LOCATION");
    if (location == null || location.isEmpty()) {
      return null;
    }
    try {
      final URI uri = new URI(location);
      if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
        || uri.getHost() == null) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }

    // "uuid:abc-123::urn:schemas-upnp-org:device:MediaRenderer:1" becomes "abc-123". A bare
    // "uuid:" empties to "" and falls back to the location.
    String deviceUsn = headers.get("USN");
    if (deviceUsn == null || deviceUsn.isEmpty()) {
      deviceUsn = location;
    }
    int sep = deviceUsn.indexOf("::");
    if (sep > 0) {
      deviceUsn = deviceUsn.substring(0, sep);
    }
    if (deviceUsn.regionMatches(true, 0, "uuid:", 0, 5)) {
      deviceUsn = deviceUsn.substring(5);
    }
    if (deviceUsn.isEmpty()) {
      deviceUsn = location;
    }
    return new SsdpResponse(deviceUsn, location);
  }
}
