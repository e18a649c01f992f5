/*
 * Feeds PacketDecoder hand-built 8-byte packets and checks what it passes to a BikeCallback. The
 * callback records each call in order in calls and keeps the latest BikeData and TripStats. The
 * BleConnection double answers isConnected from the connected flag and keeps the last bytes
 * written. Byte 0 is the packet type and byte 1 the part: -1 marks a packet that stands alone, and
 * -2 the part that closes a frame.
 */
package be.zalvitra.android.energica.n;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.o.BikeCallback;
import be.zalvitra.android.energica.p.TripStats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bike's packet format: multi-part frames, signed values, the version sequence, motor power,
 * inactivity, requests and the GPS position.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDecoderTest {

    private final List<String> calls = new ArrayList<>();
    private boolean connected = true;
    private byte[] written;
    private BikeData data;
    private TripStats trip;
    private PacketDecoder decoder;

    @Before
    public void setUp() {
        BleConnection link = new BleConnection() {
            @Override
            public boolean isConnected() {
                return connected;
            }

            @Override
            public void writeCharacteristic(BluetoothGattCharacteristic c, byte[] bytes) {
                written = bytes;
            }
        };
        decoder = new PacketDecoder(link, new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), new BikeCallback.NoOp() {
            @Override
            public void onBikeData(BikeData d) {
                data = d;
                calls.add("data");
            }

            @Override
            public void onRawPacket(byte[] d) {
                calls.add("raw");
            }

            @Override
            public void onMotorData(int speed, int rpm, int torque, int power) {
                calls.add("motor " + speed + " " + rpm + " " + torque + " " + power);
            }

            @Override
            public void onInactive() {
                calls.add("inactive");
            }

            @Override
            public void onTripStats(TripStats stats) {
                trip = stats;
            }
        });
    }

    /**
     * Pads the packet to 8 bytes with zeros; the cast keeps the low byte, so 0xFF arrives as -1.
     */
    private void handle(int... bytes) {
        byte[] packet = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        decoder.handlePacket(packet);
    }

    @Test
    public void multiPartFrameIsTakenOnlyInOrderWithSignedValues() {
        handle(2, 0, 100, 0, 0, 0x2C, 0x01);
        handle(2, 2, 0x9D, 0x94, 0x2D, 0x02, 0x85, 0xFF);
        assertEquals(List.of("data", "raw"), calls);
        handle(2, 1);
        assertEquals("a part out of order resets the frame", "raw", calls.get(2));

        handle(2, 0, 100, 0, 0, 0x2C, 0x01);
        // Values are little-endian after the two header bytes. Part 0 gives status 100 and 0x012C
        // = 300 cycles. Part 1 gives 0x0001E240 = 123456 tenths, an odometer of 12345.6, and
        // 0x03E8 = 1000 hundredths, a consumption of 10.0.
        handle(2, 1, 0x40, 0xE2, 0x01, 0x00, 0xE8, 0x03);
        // 0x949D = 38045 gives 380.45 V, 0x022D = 557 gives 55.7%, and 0xFF85 read as signed is
        // -123, so -12.3 A.
        handle(2, 2, 0x9D, 0x94, 0x2D, 0x02, 0x85, 0xFF);
        handle(2, 3, 0xEC, 0x04, 0x5E, 0x01, 0x2C, 0x01);
        // Here 0xFFFF read as signed gives a range of -1, followed by 30 for the remaining charge
        // time.
        handle(2, -2, 0xFF, 0xFF, 30, 0);
        assertEquals(100, data.statusCode);
        assertEquals(300, data.chargeCycles);
        assertEquals(12345.6f, data.odometer, 1e-3);
        assertEquals(10f, data.consumption, 1e-3);
        assertEquals(380.45f, data.packVoltage, 1e-3);
        assertEquals(55.7f, data.stateOfCharge, 1e-3);
        assertEquals(-12.3f, data.packCurrent, 1e-3);
        assertEquals(35f, data.motorTemperature, 1e-3);
        assertEquals(-1, data.range);
        assertEquals(30, data.remainingChargeTime);
    }

    @Test
    public void versionIsTakenOnlyAsPartZeroThenClosingPart() {
        handle(4, -2, 9, 0, 0, 0);
        assertEquals(List.of(), calls);
        // 0x3039 = 12345 is the serial in bytes 2 to 5, then major 2 and minor 7; the closing part
        // below brings build 13.
        handle(4, 0, 0x39, 0x30, 0, 0, 2, 7);
        handle(4, -2, 13, 0, 0, 0);
        assertEquals(12345, data.serialNumber);
        assertEquals(2, data.versionMajor);
        assertEquals(7, data.versionMinor);
        assertEquals(13, data.buildNumber);
    }

    @Test
    public void motorPowerComesFromTorqueAndRpm() {
        // Speed 120, rpm 0x1770 = 6000 and torque 100; 100 × 6000 × 2π / 60 ≈ 62832, which the
        // decoder reports as 63.
        handle(3, -1, 120, 0, 0x70, 0x17, 100, 0);
        assertEquals(List.of("motor 120 6000 100 63"), calls);
    }

    @Test
    public void inactiveIsReportedFromTheFifthInactivePacketOn() {
        // An active packet first, then four inactive ones pass silently; the fifth inactive packet
        // in a row reports.
        handle(1, -1, 1);
        for (int i = 0; i < 4; i++) {
            handle(1, -1, 0);
        }
        assertEquals(List.of(), calls);
        handle(1, -1, 0);
        assertEquals(List.of("inactive"), calls);
    }

    @Test
    public void requestsAreWrittenOnlyWhileConnected() {
        assertEquals(1, decoder.requestTrip());
        // Byte 2 holds 22, the request BikeStandIn answers with trip data; the return value 1
        // contrasts with the -1 given when disconnected.
        assertArrayEquals(new byte[]{4, 17, 22, -1, 0, 0, 0, 0, 0, 0}, written);
        written = null;
        connected = false;
        decoder.requestStatus();
        assertEquals(-1, decoder.requestTrip());
        assertNull(written);
    }

    @Test
    public void gpsPartsGiveSignedPositionAndNineBitSpeed() {
        // 50 degrees 30.0000 minutes south at 200 km/h, then 4 degrees 15.0000 minutes east
        handle(26, 0, 0x00, 0x90, 0x01, 0x00, 0x9E, 0x4C);
        handle(26, 1, 0, 0, 0, 0, 0x0F, 0x01);
        handle(26, -2);
        // Part 0's six data bytes form 0x4C9E00019000. Its low 18 bits, 0x19000, shifted down 9
        // give a speed of 200. Bits 32 to 37 give 30 minutes, bits 38 to 45 give 50 degrees, and
        // bit 46 sets the sign, so -50.5. Part 1 gives 4 degrees 15 minutes, or 4.25.
        assertEquals(-50.5, trip.latitude, 1e-9);
        assertEquals(4.25, trip.longitude, 1e-9);
        assertEquals(200, trip.speed);
    }
}
