/*
 * Turns a tracker location into a signed binary UDP frame and back. getAsData writes the fields
 * big-endian behind a version byte and hashes them with the competitor's secret appended.
 * packUDPCommand then frames payload plus hash behind a command byte and a length. The stream
 * constructor reads the same layout and rebuilds the signed bytes from the values it reads. It
 * looks up the secret by the packet's competitor id and rejects the frame unless the recomputed
 * hash matches the trailing 16 bytes.
 */
package ru.privirio.ogpstracker.service.udp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UDPLocationEntity {
    /**
     * The only payload version this class writes or accepts.
     */
    private static final int UDP_LOCATION_VERSION_1 = 1;

    private final long satTime;
    private final double lon;
    private final double lat;
    private final double alt;
    private final double accuracy;
    private final double spd;
    private final double crs;
    private final int fromGPS;
    private final int batteryLevel;
    /**
     * Boxed, but unboxed by writeInt when serialized, so a null id fails there.
     */
    private final Integer competitorId;

    /**
     * Stores values as given with no checks; parameter order differs from the wire order.
     */
    public UDPLocationEntity(Integer competitorId, double lat, double lon, double alt, double spd, double crs, long satTime, int fromGPS, int batteryLevel, double accuracy) {
        this.competitorId = competitorId;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.spd = spd;
        this.crs = crs;
        this.satTime = satTime;
        this.fromGPS = fromGPS;
        this.batteryLevel = batteryLevel;
        this.accuracy = accuracy;
    }

    public UDPLocationEntity(byte[] data, byte command, CompetitorSecretProvider matchComp) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(data)), command, matchComp);
    }

    /**
     * Any mismatch throws RuntimeException; a truncated stream surfaces as an IOException from the
     * DataInputStream reads.
     */
    public UDPLocationEntity(DataInputStream dataIn, byte command, CompetitorSecretProvider matchComp) throws IOException {
        byte dataCommand = dataIn.readByte();
        if (dataCommand != command)
            throw new RuntimeException("Unexpected command: " + dataCommand);

        // Covers payload plus signature, e.g. 69 payload bytes + 16 = 85 for version 1. It only
        // caps the frame and sizes the buffer.
        int dataSize = dataIn.readInt();

        if (dataSize > 10000)
            throw new RuntimeException("Too big command, size: " + dataSize);

        // Each field read is written back here in the same encoding, giving the exact bytes the
        // sender hashed.
        ByteArrayOutputStream dataSigned = new ByteArrayOutputStream(dataSize);
        DataOutputStream dataSignedOut = new DataOutputStream(dataSigned);

        byte version = dataIn.readByte();
        dataSignedOut.writeByte(version);

        if (version != UDP_LOCATION_VERSION_1) {
            throw new RuntimeException("Unkn ver: " + version);
        }
        Integer competitorId = dataIn.readInt();
        dataSignedOut.writeInt(competitorId);
        double lat = dataIn.readDouble();
        dataSignedOut.writeDouble(lat);
        double lon = dataIn.readDouble();
        dataSignedOut.writeDouble(lon);
        double alt = dataIn.readDouble();
        dataSignedOut.writeDouble(alt);

        double accuracy = dataIn.readDouble();
        dataSignedOut.writeDouble(accuracy);

        double spd = dataIn.readDouble();
        dataSignedOut.writeDouble(spd);
        double crs = dataIn.readDouble();
        dataSignedOut.writeDouble(crs);
        long satTime = dataIn.readLong();
        dataSignedOut.writeLong(satTime);
        int fromGPS = dataIn.readInt();
        dataSignedOut.writeInt(fromGPS);
        int batteryLevel = dataIn.readInt();
        dataSignedOut.writeInt(batteryLevel);

        // Trailing signature, the same length packUDPCommand appends after the payload.
        byte sign[] = new byte[16];
        dataIn.read(sign);

        // The id comes from the not-yet-verified payload and selects which secret checks it.
        String secret = matchComp.findSecretByCompetitorId(competitorId);
        if (secret == null)
            throw new RuntimeException("No competitor secret to check sign");

        // Appending the secret via writeUTF (length-prefixed) reproduces what getAsData hashed.
        dataSignedOut.writeUTF(secret);
        if (!MD5.isEqualsMD5Hashs(MD5.getHash(dataSigned.toByteArray()), sign))
            throw new RuntimeException("Sign broken");

        // Fields are assigned only after the signature matches, so a failed check yields no
        // object.
        this.satTime = satTime;
        this.lon = lon;
        this.lat = lat;
        this.alt = alt;
        this.accuracy = accuracy;
        this.spd = spd;
        this.crs = crs;
        this.fromGPS = fromGPS;
        this.batteryLevel = batteryLevel;
        this.competitorId = competitorId;
    }

    public Integer getCompetitorId() {
        return competitorId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getAlt() {
        return alt;
    }

    public double getSpd() {
        return spd;
    }

    public double getCrs() {
        return crs;
    }

    public long getSatTime() {
        return satTime;
    }

    public int getFromGPS() {
        return fromGPS;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public byte[] getAsData(CompetitorSecretProvider compSecretProvider) throws IOException {
        String secret = compSecretProvider.findSecretByCompetitorId(competitorId);
        if (secret == null)
            throw new RuntimeException("No competitor secret to sign");

        // Version 1 payload is 69 bytes, so 100 avoids growth.
        ByteArrayOutputStream dataBuff = new ByteArrayOutputStream(100);
        DataOutputStream dataOut = new DataOutputStream(dataBuff);

        dataOut.writeByte(UDP_LOCATION_VERSION_1);

        dataOut.writeInt(competitorId);
        dataOut.writeDouble(lat);
        dataOut.writeDouble(lon);
        dataOut.writeDouble(alt);
        dataOut.writeDouble(accuracy);
        dataOut.writeDouble(spd);
        dataOut.writeDouble(crs);
        dataOut.writeLong(satTime);
        dataOut.writeInt(fromGPS);
        dataOut.writeInt(batteryLevel);

        // Snapshot taken before the secret is written, so the secret is hashed but never sent.
        byte[] data = dataBuff.toByteArray();

        dataOut.writeUTF(secret);

        return packUDPCommand(UDPDataConst.UDP_COMMAND_LOCATION, data, MD5.getHash(dataBuff.toByteArray()));
    }

    /**
     * Frame: command byte, int length of data+sign, data, sign. Example: 69 + 16 gives length 85
     * and a 90-byte frame (the 5 counts command plus length int).
     */
    public static byte[] packUDPCommand(byte command, byte[] data, byte[] sign) throws IOException {
        ByteArrayOutputStream bufferOut = new ByteArrayOutputStream(data.length + 5 + sign.length);
        DataOutputStream dataOut = new DataOutputStream(bufferOut);

        dataOut.writeByte(command);

        dataOut.writeInt(data.length + sign.length);
        dataOut.write(data);
        dataOut.write(sign);

        return bufferOut.toByteArray();
    }

    /**
     * Returning null marks an unknown competitor, which makes both signing and verifying throw.
     */
    public interface CompetitorSecretProvider {
        String findSecretByCompetitorId(Integer compId);
    }
}
