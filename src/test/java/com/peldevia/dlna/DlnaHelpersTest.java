/*
 * Checks three helpers against fixed inputs: the SSDP parser that turns search answers and
 * announcements into a device key plus location, the UPnP tag and duration readers with the
 * playback query built on them, and the copier that drops a PNG wrapper in front of a media
 * stream. Each parser case feeds one raw message and checks either the parsed fields or a null
 * rejection. The copier cases run through a stream that hands out small reads, so the stripping
 * must work across read boundaries. The byte-array variant is checked for the same cut and for
 * returning its input untouched.
 */
package com.peldevia.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;

/** The rules of the parsers and the PNG-wrapper stripping the cast module rests on. */
public class DlnaHelpersTest {
    /**
     * An http location with a host and a port, the form the accepted cases below need.
     */
    private static final String LOCATION = "http://192.0.2.7:49152/description.xml";

    @Test
    public void ssdpAcceptsSearchAnswersAndLiveNotifiesWithAnHttpLocation() {
        // The key is the text between "uuid:" and the first "::" of the USN, so
        // "uuid:abc::urn:..." gives "abc".
        SsdpResponse answer = SsdpResponse.parse("HTTP/1.1 200 OK\r\nlocation: " + LOCATION
            + "\r\nUSN: uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n");
        assertEquals("abc", answer.deviceUsn);
        assertEquals(LOCATION, answer.location);
        // A NOTIFY counts only with an NTS other than byebye; bare \n line endings parse as well
        // as \r\n.
        assertEquals("abc", SsdpResponse.parse("NOTIFY * HTTP/1.1\nNTS: ssdp:update\nLOCATION: " + LOCATION + "\nUSN: uuid:abc\n").deviceUsn);
        assertEquals("without a USN the location is the key",
            LOCATION, SsdpResponse.parse("HTTP/1.1 200 OK\nLOCATION: " + LOCATION + "\n").deviceUsn);

        // A byebye, a NOTIFY without NTS, a search request and a non-200 status are all rejected
        // even with a usable location.
        assertNull(SsdpResponse.parse("NOTIFY * HTTP/1.1\nNTS: ssdp:byebye\nLOCATION: " + LOCATION + "\n"));
        assertNull(SsdpResponse.parse("NOTIFY * HTTP/1.1\nLOCATION: " + LOCATION + "\n"));
        assertNull(SsdpResponse.parse("M-SEARCH * HTTP/1.1\nLOCATION: " + LOCATION + "\n"));
        assertNull(SsdpResponse.parse("HTTP/1.1 404 Not Found\nLOCATION: " + LOCATION + "\n"));
        // Only http locations that name a host are taken.
        assertNull(SsdpResponse.parse("HTTP/1.1 200 OK\nLOCATION: ftp://192.0.2.7/description.xml\n"));
        assertNull(SsdpResponse.parse("HTTP/1.1 200 OK\nLOCATION: http:///description.xml\n"));
        assertNull("headers end at the first blank line", SsdpResponse.parse("HTTP/1.1 200 OK\n\nLOCATION: " + LOCATION + "\n"));
    }

    @Test
    public void upnpTagsAndDurationsParse() {
        // The tag matches with a namespace prefix and attributes, and its text is trimmed: " /ctl
        // " gives "/ctl".
        assertEquals("/ctl", UpnpResponseParser.extractTagValue("<s:controlURL a=\"1\"> /ctl </s:controlURL>", "controlURL"));
        // Text holding nested markup reads as empty, as does a null document.
        assertEquals("", UpnpResponseParser.extractTagValue("<device><friendlyName><b>x</b></friendlyName></device>", "friendlyName"));
        assertEquals("", UpnpResponseParser.extractTagValue(null, "RelTime"));
        // 01:02:03.5 is 3600 + 120 + 3 + 0.5 = 3723.5 seconds.
        assertEquals(3723.5, UpnpResponseParser.parseDurationTag("<RelTime>01:02:03.5</RelTime>", "RelTime"), 0.0);
        // Text that is not a time, or a minute field of 60, gives -1.
        assertEquals(-1, UpnpResponseParser.parseDurationTag("<RelTime>NOT_IMPLEMENTED</RelTime>", "RelTime"), 0.0);
        assertEquals(-1, UpnpResponseParser.parseDurationTag("<RelTime>00:60:00</RelTime>", "RelTime"), 0.0);

        // The lambda answers each action by name; GetPositionInfo throws, so position and duration
        // stay at -1 while the transport state still comes from the other answer.
        UpnpResponseParser.PlaybackInfo info = UpnpResponseParser.queryPlaybackInfo(action -> {
            if (action.equals("GetPositionInfo")) throw new IOException("unreachable");
            return "<CurrentTransportState>PLAYING</CurrentTransportState>";
        });
        assertEquals("a failed action leaves its fields unset", -1.0, info.positionSeconds, 0.0);
        assertEquals(-1.0, info.durationSeconds, 0.0);
        assertEquals("PLAYING", info.transportState);
        assertEquals("a missing tag reads empty", "", info.transportStatus);
    }

    /**
     * The same PNG header bytes the cast tests use.
     */
    private static final byte[] PNG = DlnaCastTest.PNG;

    /**
     * Runs the wrapper-stripping copy over a throttled stream and returns what was written.
     */
    private static byte[] copy(byte[] data) throws IOException {
        // Hands out at most 100 bytes a read, so matches straddle read boundaries.
        InputStream trickle = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 100));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MediaStreamUtils.copyStreamSkippingHeader(trickle, out);
        return out.toByteArray();
    }

    /**
     * Builds an MP4-style box header: a big-endian 4-byte size, then the 4-character type, padded
     * with zeros to the size but never shorter than 8 bytes. box(24, "ftyp") starts 0,0,0,24.
     */
    private static byte[] box(int size, String type) {
        byte[] box = new byte[Math.max(size, 8)];
        box[0] = (byte) (size >>> 24);
        box[1] = (byte) (size >>> 16);
        box[2] = (byte) (size >>> 8);
        box[3] = (byte) size;
        for (int i = 0; i < 4; i++) box[4 + i] = (byte) type.charAt(i);
        return box;
    }

    @Test
    public void aPngWrapperIsStrippedUpToTheMediaPayload() throws IOException {
        byte[] ts = DlnaCastTest.transportStream(5);
        // 250 zero bytes of padding after the PNG header are dropped, and the copy starts exactly
        // at the transport stream.
        assertArrayEquals(ts, copy(DlnaCastTest.concat(PNG, new byte[250], ts)));
        // An ftyp box marks the movie start, here after 99 bytes of padding.
        byte[] movie = DlnaCastTest.concat(box(24, "ftyp"), box(16, "moov"));
        assertArrayEquals(movie, copy(DlnaCastTest.concat(PNG, new byte[99], movie)));
        // box(4, "styp") is 8 bytes long but declares a size of 4, below its own header, so it is
        // skipped and the copy starts at moof.
        byte[] fragment = DlnaCastTest.concat(box(16, "moof"), new byte[40]);
        assertArrayEquals("a box smaller than its header is no match",
            fragment, copy(DlnaCastTest.concat(PNG, box(4, "styp"), fragment)));

        // Without a leading PNG header nothing is cut, even though a transport stream follows.
        byte[] plain = DlnaCastTest.concat(new byte[] {1, 2, 3}, ts);
        assertArrayEquals("unwrapped data is copied as it is", plain, copy(plain));
        // A PNG header followed only by zeros has no payload, so every byte is kept.
        byte[] image = DlnaCastTest.concat(PNG, new byte[600]);
        assertArrayEquals("with no payload found the wrapper stays", image, copy(image));

        // The in-memory variant cuts at the same point, and returns the very array it was given
        // when there is nothing to cut.
        assertArrayEquals(fragment, MediaStreamUtils.skipLeadingJunk(DlnaCastTest.concat(PNG, new byte[9], fragment)));
        assertSame(image, MediaStreamUtils.skipLeadingJunk(image));
        assertSame(plain, MediaStreamUtils.skipLeadingJunk(plain));
    }
}
