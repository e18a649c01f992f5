/*
 * Decodes notification frames from a BLE characteristic into one BikeData and one TripStats, and
 * builds fixed ten-byte request frames that are written back through BleConnection. handlePacket
 * dispatches on the first byte. Several frame types arrive in parts whose order is tracked by
 * static counters, so that sequence state outlives a single instance and is shared by every
 * instance. Each accepted part updates the same BikeData or TripStats object and is pushed to the
 * BikeCallback, while unexpected parts go to onRawPacket and restart their sequence.
 */
package be.zalvitra.android.energica.n;

import android.bluetooth.BluetoothGattCharacteristic;

import be.zalvitra.android.energica.o.BikeCallback;
import be.zalvitra.android.energica.model.BikeData;
import be.zalvitra.android.energica.p.TripStats;

public class PacketDecoder {
  /**
   * Never null, because a NoOp callback is substituted; handlePacket can therefore call it without
   * checks.
   */
  private final BikeCallback listener;
  private final BleConnection connection;
  private static boolean active;
  private static boolean wakeFlag;
  /**
   * Counts type-25 parts received in order; it returns to 0 on -1, on -2 or on any other value.
   */
  private static int sequence;
  /**
   * Next expected type-4 part, compared with the unsigned second byte: first 0, then 0xFE.
   */
  private static int expectedSeq;
  /**
   * Next expected type-2 part: 0, 1, 2 and 3, then -2 to close.
   */
  private static int packetIndex;
  /**
   * Static, so the constructor and setCharacteristic replace it for every instance at once.
   */
  private static BluetoothGattCharacteristic characteristic;
  private static int retryCounter = 5;
  private final BikeData state;
  private final TripStats stats;
  /**
   * Starts at 0, so the first type-26 frame always passes the 15-second check.
   */
  private static long lastSendTime;

  public PacketDecoder(BleConnection connection,
                       BluetoothGattCharacteristic c,
                       BikeCallback listener) {
    this.listener = listener == null ? new BikeCallback.NoOp() : listener;
    // Restarting the type-2 sequence here also affects any other live decoder.
    packetIndex = 0;
    this.connection = connection;
    characteristic = c;
    state = new BikeData();
    stats = new TripStats();
  }

  /**
   * Byte 2 selects the request. If there is no connection or no characteristic, the frame is
   * dropped without any signal to the caller.
   */
  public void requestStatus() {
    byte[] data = new byte[10];
    data[0] = 4;
    data[1] = 17;
    data[2] = 4;
    data[3] = -1;
    for (int i = 4; i <= 9; i++)
      data[i] = 0;
    if (connection != null && connection.isConnected() && characteristic != null) {
      connection.writeCharacteristic(characteristic, data);
    }
  }

  public void requestVersion() {
    byte[] data = new byte[10];
    data[0] = 4;
    data[1] = 17;
    data[2] = 2;
    data[3] = -1;
    for (int i = 4; i <= 9; i++)
      data[i] = 0;
    if (connection != null && connection.isConnected() && characteristic != null) {
      connection.writeCharacteristic(characteristic, data);
    }
  }

  /**
   * Same layout with byte 2 set to 22. It returns 1 when the frame is written and -1 when it is
   * dropped.
   */
  public int requestTrip() {
    byte[] data = new byte[10];
    data[0] = 4;
    data[1] = 17;
    data[2] = 22;
    data[3] = -1;
    for (int i = 4; i <= 9; i++)
      data[i] = 0;
    if (connection != null && connection.isConnected() && characteristic != null) {
      connection.writeCharacteristic(characteristic, data);
      return 1;
    } else {
      return -1;
    }
  }

  public int requestSettings() {
    byte[] data = new byte[10];
    data[0] = 4;
    data[1] = 17;
    data[2] = 29;
    data[3] = -1;
    // Unlike the other requests, byte 4 carries 1, so only bytes 5 to 9 are zeroed.
    data[4] = 1;
    for (int i = 5; i <= 9; i++)
      data[i] = 0;
    if (connection != null && connection.isConnected() && characteristic != null) {
      connection.writeCharacteristic(characteristic, data);
      return 1;
    } else {
      return -1;
    }
  }

  public void handlePacket(byte[] data) {
    int seq;
    switch (data[0]) {
      case 2:
        // multi-part frame: parts 0..3 in order, then the closing part -2
        if (data[1] == packetIndex) {
          switch (data[1]) {
            case -2:
              // Signed little-endian 16-bit values: bytes 0x2C, 0x01 give 300.
              state.range = (short)((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
              state.remainingChargeTime = (short)((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
              packetIndex = 0;
              listener.onBikeData(state);
              break;
            case 0:
              state.statusCode = data[2];
              state.errorCode = data[3];
              state.warningCode = data[4];
              // The high byte is masked with 0xFF00 so a negative byte can't sign-extend: bytes
              // 0x10, 0x80 give 32784.
              state.chargeCycles = (data[5] & 0xFF) | ((data[6] << 8) & 0xFF00);
              packetIndex++;
              listener.onBikeData(state);
              break;
            case 1:
              // A four-byte little-endian value scaled by 10: raw 123456 becomes 12345.6.
              state.odometer = ((data[2] & 0xFF) | ((data[3] << 8) & 0xFF00) | ((data[4] << 16) & 0xFF0000) | ((data[5] << 24) & 0xFF000000)) / 10f;
              state.consumption = ((data[6] & 0xFF) | ((data[7] << 8) & 0xFF00)) / 100f;
              packetIndex++;
              listener.onBikeData(state);
              break;
            case 2:
              state.packVoltage = ((data[2] & 0xFF) | ((data[3] << 8) & 0xFF00)) / 100f;
              state.stateOfCharge = ((data[4] & 0xFF) | ((data[5] << 8) & 0xFF00)) / 10f;
              // The short cast makes current signed: bytes 0xF6, 0xFF give -10, which becomes
              // -1.0.
              state.packCurrent = (short)((data[6] & 0xFF) | ((data[7] << 8) & 0xFF00)) / 10f;
              packetIndex++;
              listener.onBikeData(state);
              break;
            case 3:
              state.auxVoltage = (short)((data[2] & 0xFF) | ((data[3] << 8) & 0xFF00)) / 100f;
              state.motorTemperature = (short)((data[4] & 0xFF) | ((data[5] << 8) & 0xFF00)) / 10f;
              state.inverterTemperature = (short)((data[6] & 0xFF) | ((data[7] << 8) & 0xFF00)) / 10f;
              // The next accepted part is the closing -2, which sets the index back to 0 for the
              // next cycle.
              packetIndex = -2;
              listener.onBikeData(state);
              break;
            default:
              listener.onRawPacket(data);
              packetIndex = 0;
              break;
          }
        } else {
          // An out-of-order part throws away the sequence, so the next frame must be part 0.
          listener.onRawPacket(data);
          packetIndex = 0;
        }
        break;
      case 3:
        if (data[1] == -1) {
          state.speed = (data[2] & 0xff) | ((data[3] << 8) & 0xFF00);
          state.rpm = (data[4] & 0xFF) | ((data[5] << 8) & 0xFF00);
          state.torque = (short)((data[6] & 0xFF) | ((data[7] << 8) & 0xFF00));
          // power from torque and rpm
          state.power = Math.round(state.torque * 2 * 3.1415927F * state.rpm / 60000f);
          listener.onMotorData(state.speed, state.rpm, state.torque, state.power);
        } else {
          listener.onRawPacket(data);
        }
        break;
      case 1:
        if (data[2] != 0) {
          active = true;
          retryCounter = 5;
          listener.onActive();
        } else {
          active = false;
          // Starting from 5, onInactive first fires on the fifth inactive frame in a row. It fires
          // again on each later one until an active frame resets the counter.
          retryCounter--;
          if (retryCounter <= 0)
            listener.onInactive();
        }
        // Updated for every type-1 frame, whatever the activity byte says.
        wakeFlag = data[6] != 0;
        state.keyState = data[4];
        break;
      case 0:
        if (data[1] == -1) {
          int identifier;
          identifier = data[2] & 0xFF;
          identifier |= (data[3] << 8) & 0xFF00;
          identifier |= (data[4] << 16) & 0xFF0000;
          identifier |= (data[5] << 24) & 0xFF000000;
          listener.onIdentifier(identifier);
        } else {
          listener.onRawPacket(data);
        }
        break;
      case 4:
        // Read unsigned so it can match 0xFE. The switch below reads the signed byte, where that
        // same part appears as -2.
        seq = data[1] & 0xFF;
        if (seq == expectedSeq) {
          switch (data[1]) {
            case -2:
              int build;
              build = data[2] & 0xFF;
              build |= (data[3] << 8) & 0xFF00;
              build |= (data[4] << 16) & 0xFF0000;
              build |= (data[5] << 24) & 0xFF000000;
              state.buildNumber = build;
              expectedSeq = 0;
              listener.onBikeData(state);
              break;
            case 0:
              state.serialNumber = (data[2] & 0xFF) | ((data[3] << 8) & 0xFF00) | ((data[4] << 16) & 0xFF0000) | ((data[5] << 24) & 0xFF000000);
              state.versionMajor = (char)(data[6] & 0xFF);
              state.versionMinor = (char)(data[7] & 0xFF);
              expectedSeq = 0xFE;
              listener.onBikeData(state);
              break;
            default:
              expectedSeq = 0;
              break;
          }
        } else {
          expectedSeq = 0;
        }
        break;
      case 26:
        if (data[1] == 0) {
          // Position fields are bit-packed: heading takes data[2] plus bit 0 of data[3], a range
          // of 0 to 511.
          stats.heading = (data[2] & 0xFF) | ((data[3] & 0x01) << 8);
          // Speed takes bits 1 to 7 of data[3] and the low two bits of data[4]. The latitude
          // fraction then starts at bit 2 of data[4].
          stats.speed = ((data[3] >> 1) & 0x7F) | ((data[4] & 0x03) << 7);
          stats.latitudeFraction = ((data[4] & 0xFF) >> 2 & 0x3F) | ((data[5] & 0xFF) << 6);
          stats.latitudeMinutes = data[6] & 0x3F;
          stats.latitudeSign = ((data[7] >> 6) & 0x01) == 0 ? 1 : -1;
          // Degrees come from the top two bits of data[6] and the low six bits of data[7]. Bit 6
          // of data[7] is the sign, and 0 means positive.
          stats.latitudeDegrees = ((data[6] >> 6) & 0x03) | ((data[7] & 0x3F) << 2);
        } else if (data[1] == 1) {
          stats.fixType = (data[2] & 0xFF) & 0x3;
          // A 15-bit magnitude made of 6 bits from data[2], 8 bits from data[3] and bit 0 of
          // data[4]. Bit 1 of data[4] negates it.
          int altitude = ((data[2] & 0xFF) >> 2) & 0x3F;
          altitude |= (data[3] << 6) & 0x3FC0;
          altitude |= (data[4] & 0x01) << 14;
          if (((data[4] >> 1) & 0x01) != 0)
            altitude = -altitude;
          stats.altitude = altitude;
          stats.longitudeFraction = ((data[4] & 0xFF) >> 2) & 0x3F;
          stats.longitudeFraction |= (data[5] & 0xFF) << 6;
          stats.longitudeMinutes = data[6] & 0x3F;
          stats.longitudeDegrees = ((data[6] >> 6) & 0x03) | ((data[7] & 0x3F) << 2);
          stats.longitudeSign = ((data[7] >> 6) & 0x01) == 0 ? 1 : -1;
        } else if (data[1] == -2) {
          // Ten bits: data[2] plus the low two bits of data[3].
          stats.millisecond = (data[2] & 0xFF) | ((data[3] & 3) << 8);
          stats.minute = ((data[3] & 0xFF) >> 2) & 0x3F;
          stats.second = data[4] & 0x3F;
          stats.hour = ((data[4] >> 6) & 0x03) | ((data[5] & 0x07) << 2);
          stats.day = ((data[5] & 0xFF) >> 3) & 0x1F;
          stats.month = data[6] & 0x0F;
          stats.year = ((data[6] >> 4) & 0x0F) | ((data[7] & 0x07) << 4);
          stats.satellites = ((data[7] & 0xFF) >> 3) & 0x1F;

          // Coordinates are computed only on this closing part. A position of exactly 0,0
          // suppresses onTripStats.
          stats.latitude = stats.computeLatitude();
          stats.longitude = stats.computeLongitude();
          if (stats.latitude != 0 || stats.longitude != 0)
            listener.onTripStats(stats);
        } else {
          listener.onRawPacket(data);
        }
        // at most one periodic notification every 15 seconds
        if (System.currentTimeMillis() > lastSendTime + 15000) {
          lastSendTime = System.currentTimeMillis();
          if (stats.computeLatitude() != 0 || stats.computeLongitude() != 0)
            listener.onTripStatsInterval();
        }
        break;
      case 20:
      case 21:
        if (data[1] == -1) {
          state.rideMode = data[2];
          listener.onRideMode(state.rideMode);
        } else {
          listener.onRawPacket(data);
        }
        break;
      case 25:
        // A matching part only advances the counter. Nothing is decoded or reported for type 25.
        if (data[1] == sequence) {
          sequence++;
        } else if (data[1] == -1) {
          sequence = 0;
        } else if (data[1] == -2) {
          sequence = 0;
        } else {
          listener.onRawPacket(data);
          sequence = 0;
        }
        break;
      case 28:
        if (data[1] == -1) {
          listener.onRawPacketsComplete();
        } else {
          listener.onRawPacket(data);
        }
        break;
      default:
        break;
    }
  }

  public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
    PacketDecoder.characteristic = characteristic;
  }
}
