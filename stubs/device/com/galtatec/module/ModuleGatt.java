/*
 * Stand-in for the Bluetooth LE link to a uB module (Robolectric shadow of
 * android.bluetooth.BluetoothGatt, built on ShadowBluetoothGatt): each write to the module's UART
 * characteristic goes to the attached Module, and its answer comes back as notifications on that
 * characteristic, 20 bytes a packet, after the write returns. Other links keep
 * ShadowBluetoothGatt's behaviour.
 */
package com.galtatec.module;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ModuleGatt extends ShadowBluetoothGatt {

    @RealObject private BluetoothGatt gatt;

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        Module module = Module.attached.get(gatt.getDevice().getAddress());
        if (written && module != null && Module.UART_DATA.equals(characteristic.getUuid())) {
            final BluetoothGattCallback callback = getGattCallback();
            for (final byte[] packet : module.ble(characteristic.getValue().clone())) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    characteristic.setValue(packet);
                    callback.onCharacteristicChanged(gatt, characteristic, packet);
                });
            }
        }
        return written;
    }
}
