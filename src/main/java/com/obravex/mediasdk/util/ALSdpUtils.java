/*
 * Rewrites SDP text held as one string with lines separated by \r\n. Each method splits the input
 * into lines, edits or inserts lines, and rebuilds the text with a \r\n after every line. The
 * insert methods for the simulcast group and the opus changes return the input unchanged when they
 * find no target line. The methods share no mutable state. findLine and findLineInRange locate
 * lines, getCodecPayloadType reads an rtpmap payload type, and getRightSimIds picks fresh SSRC
 * numbers that generateNewGroup writes into the line array.
 */
package com.obravex.mediasdk.util;

import android.text.TextUtils;

import com.obravex.mediasdk.log.AMRTCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ALSdpUtils {

    private static final String TAG = "alSdpUtils";

    /**
     * Matches an fmtp line whose parameters start with aafec, e.g. "a=fmtp:111 aafec=2"; it is
     * anchored with ^, so it is applied to single lines.
     */
    private static final Pattern AAFEC_PATTERN_1
        = Pattern.compile("^a=fmtp:\\d+\\saafec=(\\d+)");
    /**
     * Fallback for aafec after other parameters with no space between them, e.g. "a=fmtp:111
     * minptime=10;aafec=2".
     */
    private static final Pattern AAFEC_PATTERN_2
        = Pattern.compile("^a=fmtp:\\d+\\s\\S+aafec=(\\d+)");

    private static final Pattern SSRC_PATTERN = Pattern.compile("a=ssrc:\\d+");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Switches m=application lines from UDP/TLS/RTP/SAVPF to RTP/SAVPF and adds "a=saturn: <tag>
     * <streamId>" after the msid-semantic line. The new line is attached to that line with an
     * embedded \r\n, so the final join makes it a line of its own.
     */
    public static String al_sdpByInsertingSaturnTagWithStreamId(String streamId,
        String saturnTag, String sdpInput) {
        // split drops trailing empty strings, so a final \r\n in the input is not doubled in the
        // output.
        String[] sdpLines = sdpInput.split("\\r\\n");
        List<String> targetSdpList = new ArrayList<>();
        for (String line : sdpLines) {
            if (line.contains("UDP/TLS/RTP/SAVPF") && line.startsWith("m=application")) {
                line = line.replaceFirst("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
            }
            if (line.startsWith("a=msid-semantic:")) {
                line += String.format("\r\na=saturn: %s %s", saturnTag, streamId);
            }
            targetSdpList.add(line);
        }
        StringBuilder builder = new StringBuilder();
        for (String line : targetSdpList) {
            builder.append(line).append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Adds a simulcast group pairing the existing primary SSRC with a new one. Example:
     * "a=ssrc-group:FID 111 222" gets "a=ssrc-group:SIM 111 X" above it, plus copies of that FID
     * line and of its following ssrc lines, with 111 turned into X and 222 into Y.
     */
    public static String al_sdpByInsertingSSRCGroupSIM(String sdpInput) {
        final String fidGroupPrefix = "a=ssrc-group:FID";
        final String simGroupPrefix = "a=ssrc-group:SIM";
        final String separator = " ";
        String[] sdpLines = sdpInput.split("\\r\\n");
        // Only the first FID group counts; with none the input comes back unchanged.
        int groupIdx = findLine(sdpLines, fidGroupPrefix, "");
        if (groupIdx < 0) {
            return sdpInput;
        }
        String[] group = sdpLines[groupIdx].split(separator);
        if (group != null && group.length >= 3) {
            String[] oldSimIds = new String[]{group[1], group[2]};
            String[] newSimIds = getRightSimIds(sdpInput);
            // Must run before the SIM line is prepended, because generateNewGroup copies
            // sdpLines[groupIdx] and may append its block to that same entry.
            generateNewGroup(oldSimIds, newSimIds, sdpLines, groupIdx);
            // The SIM line and the original FID line share one array entry, so after the join the
            // SIM line sits directly above the FID line.
            String groupStr = simGroupPrefix + separator + oldSimIds[0] + separator + newSimIds[0] + "\r\n"
                + sdpLines[groupIdx];
            sdpLines[groupIdx] = groupStr;
            StringBuilder builder = new StringBuilder();
            for (String line : sdpLines) {
                builder.append(line).append("\r\n");
            }
            return builder.toString();
        } else {
            return sdpInput;
        }
    }


    /**
     * Appends, to the last contiguous line after the group line that names an old id (or to the
     * group line itself), a block copying the group line and those lines with the new ids. The
     * block starts with \r\n so it forms new lines once joined.
     */
    private static void generateNewGroup(String[] oldSimId, String[] newSimId, String[] sdpLines, int groupIdx) {
        StringBuilder builder = new StringBuilder();
        builder.append("\r\n");
        String oldSsrc = oldSimId[0];
        String oldSsrcRtx = oldSimId[1];
        String ssrc = newSimId[0];
        String ssrcRtx = newSimId[1];
        String txGroup = sdpLines[groupIdx].replace(oldSsrc, ssrc)
            .replace(oldSsrcRtx, ssrcRtx);
        builder.append(txGroup).append("\r\n");
        // Stops at the first line naming neither old id; names are matched as substrings.
        int i = groupIdx + 1;
        for (; i < sdpLines.length; i++) {
            String line = sdpLines[i];
            // The primary id is checked first, so a line holding both ids only has the primary
            // replaced.
            if (line.contains(oldSsrc)) {
                line = line.replace(oldSsrc, ssrc);
                builder.append(line).append("\r\n");
                continue;
            }
            if (line.contains(oldSsrcRtx)) {
                line = line.replace(oldSsrcRtx, ssrcRtx);
                builder.append(line).append("\r\n");
                continue;
            }
            break;
        }
        // Drop the trailing line break; the caller joins lines with "\r\n".
        builder.delete(builder.length() - 2, builder.length());
        // i - 1 is the last copied line, or groupIdx when the next line matched neither id.
        sdpLines[i - 1] += builder.toString();
    }


    /**
     * Returns primary and RTX ids unused by any a=ssrc line and distinct from each other, which is
     * why the primary is added to the set before the RTX draw.
     */
    private static String[] getRightSimIds(String sdp) {

        Matcher matcher = SSRC_PATTERN.matcher(sdp);

        HashSet<String> existingSsrcs = new HashSet<>();

        while (matcher.find()) {
            String ssrc = matcher.group().replace("a=ssrc:", "");
            existingSsrcs.add(ssrc);
        }
        String newSsrc = randomNum(29, 1000000000);
        while (existingSsrcs.contains(newSsrc)) {
            newSsrc = randomNum(29, 1000000000);
        }
        existingSsrcs.add(newSsrc);
        String newRtxSsrc = randomNum(29, 1000000000);
        while (existingSsrcs.contains(newRtxSsrc)) {
            newRtxSsrc = randomNum(29, 1000000000);
        }
        return new String[]{newSsrc, newRtxSsrc};
    }

    /**
     * With bound 29 and base 1000000000, the divisor is 29 - 1000000000 + 1 = -999999970. That is
     * larger in size than any draw from 0 to 28, so the remainder is the draw itself and the
     * result runs from 1000000000 to 1000000028.
     */
    private static String randomNum(int bound, int base) {
        int random = new Random().nextInt(bound);
        return String.valueOf(random % (bound - base + 1) + base);
    }

    /**
     * Returns the aafec value or an empty string if no line matches; pattern 1 is tried before
     * pattern 2 on each line.
     */
    public static String al_sdpByGetAAFecVersion(String sdpInput) {
        String[] sdpLines = sdpInput.split("\\r\\n");
        String aafecVersion = "";
        for (String line : sdpLines) {
            // Stops looking once a line matched, so the first aafec line wins.
            if (!TextUtils.isEmpty(line) && TextUtils.isEmpty(aafecVersion)) {
                aafecVersion = firstMatch(AAFEC_PATTERN_1, line);
                if (TextUtils.isEmpty(aafecVersion)) {
                    aafecVersion = firstMatch(AAFEC_PATTERN_2, line);
                }
            }
        }
        return aafecVersion;
    }

    /**
     * Takes the last run of digits in the match, which is the aafec value since both patterns end
     * there. Example: "a=fmtp:111 aafec=3" gives runs 111 and 3, so the result is "3".
     */
    private static String firstMatch(Pattern pattern, String input) {
        String result = "";
        Matcher m = pattern.matcher(input);
        if (m.find()) {
            String temp = m.group();
            Matcher n = NUMBER.matcher(temp);
            String subTemp = "";
            while (n.find()) {
                subTemp = n.group();
            }
            result = subTemp;
        }
        return result;
    }

    /**
     * Replaces the opus fmtp line with one built only from the fields set in param, so other fmtp
     * parameters are lost. Strips opus nack lines and re-adds one after the fmtp line when
     * param.nack is set.
     */
    public static String al_sdpByModifyOpusParam(OpusParam param, String sdpInput) {
        String[] sdpLines = sdpInput.split("\\r\\n");

        // The first rtpmap line containing opus/48000, ignoring case; getCodecPayloadType then
        // turns "a=rtpmap:111 opus/48000/2" into "111".
        int rtpmapLineIndex = findLine(sdpLines, "a=rtpmap", "opus/48000");
        // No opus in codec list, return original SDP.
        if (rtpmapLineIndex < 0) {
            AMRTCLogger.info(TAG, "No Opus codec, so can't modify.");
            return sdpInput;
        }
        // Lines start with "a=fmtp:" ,eg. "a=fmtp:111
        String fmtpLineStartWithPT = String.format("a=fmtp:%s ", getCodecPayloadType(sdpLines[rtpmapLineIndex]));
        // Strategy is append config param to end of fmtpLineStartWithPT,
        // so use StringBuilder.

        StringBuilder sb = new StringBuilder(fmtpLineStartWithPT);
        // Numbers are written only when positive and flags only when true. Example: bitrate 32000
        // plus stereo gives "a=fmtp:111 maxaveragebitrate=32000;stereo=1;" before the last ';' is
        // cut.
        if (param.maxAverageBitrate > 0) {
            sb.append(String.format("maxaveragebitrate=%d;", param.maxAverageBitrate));
        }
        if (param.maxPlaybackRate > 0) {
            sb.append(String.format("maxplaybackrate=%d;", param.maxPlaybackRate));
        }
        if (param.minPtime > 0) {
            sb.append(String.format("minptime=%d;", param.minPtime));
        }
        if (param.stereo) {
            sb.append( "stereo=1;");
        }
        if (param.useInbandFec) {
            sb.append("useinbandfec=1;");
        }
        if (param.useDtx) {
            sb.append("usedtx=1;");
        }
        if (param.aaFec > 0) {
            sb.append(String.format("aafec=%d;", param.aaFec));
        }
        // Remove the last ';'
        int lastSemicolon = sb.lastIndexOf(";");
        // With nothing set there is no ';' and the line stays the bare key "a=fmtp:111 ".
        if (lastSemicolon > -1) {
            sb.deleteCharAt(lastSemicolon);
        }
        String configParam = sb.toString();
        List<String> list = new ArrayList<>();
        for (String line : sdpLines) {
            // The trailing space in the key keeps payload 111 from matching an fmtp line for 1110.
            boolean hasFmtp = line.contains(fmtpLineStartWithPT);
            String nackStr = String.format("a=rtcp-fb:%s nack", getCodecPayloadType(sdpLines[rtpmapLineIndex]));
            // Matched with contains, so variants such as "nack pli" for this payload type are
            // dropped as well.
            boolean hasNack = line.contains(nackStr);
            if (hasFmtp) {
                // Add fmtp line to list
                list.add(configParam);
                // Add missing nack from original opus line.
                if (param.nack) {
                    list.add(nackStr);
                }
            } else if (!hasNack) {
                list.add(line);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String line : list) {
            builder.append(line).append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Returns the part after the first ':' in the first space-separated token, or "" when there is
     * no ':'.
     */
    private static String getCodecPayloadType(String sdpLine) {
        String[] pT = sdpLine.split(" ");
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        if (pT.length > 0) {
            pT = pT[0].split(":");
            if (pT.length > 1) {
                return pT[1];
            }
        }
        return "";
    }

    private static int findLine(String[] lines, String prefix, String contain) {
        return findLineInRange(lines, 0, -1, prefix, contain);
    }

    /**
     * Gives the first index in [startLine, endLine) that starts with prefix and, if contain is
     * non-empty, holds it ignoring case. endLine -1 means through the last line; -1 is returned
     * when nothing matches.
     */
    private static int findLineInRange(String[] lines, int startLine, int endLine, String prefix, String contain) {
        int realEndLine = (endLine == -1) ? lines.length : endLine;
        for (int i = startLine; i < realEndLine; ++i) {
            if (lines[i].indexOf(prefix) == 0) {
                if (!TextUtils.isEmpty(contain) && !lines[i].toLowerCase().contains(contain.toLowerCase())) {
                    continue;
                }

                return i;
            }
        }
        return -1;
    }
}
