/*
 * Reads SOAP replies with regular expressions rather than an XML parser. queryPlaybackInfo sends
 * GetPositionInfo and then GetTransportInfo through a caller-supplied invoker. Each action is
 * optional, so a failure leaves its fields at the defaults, -1 and "unknown".
 */
package com.peldevia.dlna;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package-private helpers for parsing UPnP/SOAP XML responses.
 */
abstract class UpnpResponseParser {

  /**
   * Invokes a UPnP action by name and returns the response body.
   */
  interface ActionInvoker {
    String invokeAction(String actionName) throws IOException;
  }

  /**
   * A success without the tag gives "" for the state fields, not "unknown".
   */
  static final class PlaybackInfo {
    double positionSeconds = -1.0;
    double durationSeconds = -1.0;
    String transportState = "unknown";
    String transportStatus = "unknown";
  }

  static String extractTagValue(String xml, String tagName) {
    if (xml == null) return "";
    // tagName goes into the pattern unescaped. The match allows a namespace prefix and attributes
    // but no '<' in the content, and only the first element counts:
    // "<u:RelTime>00:01:05</u:RelTime>" yields "00:01:05".
    final Pattern pattern = Pattern.compile(
      "<(?:[\\w.-]+:)?" + tagName + "(?:\\s[^>]*)?>([^<]*)</(?:[\\w.-]+:)?" + tagName + "\\s*>");
    final Matcher matcher = pattern.matcher(xml);
    if (matcher.find()) {
      return matcher.group(1).trim();
    }
    return "";
  }

  static PlaybackInfo queryPlaybackInfo(ActionInvoker invoker) {
    final PlaybackInfo info = new PlaybackInfo();

    try {
      final String positionXml = invoker.invokeAction("GetPositionInfo");
      info.positionSeconds = parseDurationTag(positionXml, "RelTime");
      info.durationSeconds = parseDurationTag(positionXml, "TrackDuration");
    } catch (Exception e) {
      // Optional action, ignore failures.
    }

    try {
      final String transportXml = invoker.invokeAction("GetTransportInfo");
      info.transportState = extractTagValue(transportXml, "CurrentTransportState");
      info.transportStatus = extractTagValue(transportXml, "CurrentTransportStatus");
    } catch (Exception e) {
      // Optional action, ignore failures.
    }

    return info;
  }

  /** Parse "HH:MM:SS" duration/position string into seconds. Returns -1 on failure. */
  static double parseDurationTag(String xml, String tagName) {
    final String value = extractTagValue(xml, tagName);
    final String[] parts = value.split(":");
    if (parts.length != 3) return -1;

    try {
      final double hours = Double.parseDouble(parts[0]);
      final double minutes = Double.parseDouble(parts[1]);
      final double seconds = Double.parseDouble(parts[2]);
      final double total = hours * 3600.0 + minutes * 60.0 + seconds;
      if (!Double.isFinite(total) || hours < 0 || minutes < 0 || minutes >= 60 || seconds < 0 || seconds >= 60) {
        return -1;
      }
      return total;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

}
