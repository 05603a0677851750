package com.elvator.notepad;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * A note printed on a paired Bluetooth printer chosen in the printer settings. The printer is
 * Robolectric's Bluetooth socket, which keeps the bytes it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class XprinterTest {

    @Test
    public void printsANoteOnThePairedPrinterChosenInTheSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Xprinter");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        Notepad notepad = start();
        tap(notepad, "打印设置");
        tap(notepad, "打印设备");
        assertSpoke("蓝牙设备选择界面");
        tap(notepad, "Xprinter");
        notepad.onBackPressed();

        tap(notepad, "快速记事");
        type("取货单。三号货架两箱");
        tap(notepad, "查看笔记");
        tap(notepad, "全部笔记");
        tap(notepad, "取货单。");
        tap(notepad, "打印");

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = sent.read(buf)) > 0; ) bytes.write(buf, 0, n);
        String printed = bytes.toString("GBK");
        assertTrue(printed, printed.startsWith("取货单。") && printed.contains("快速记事") && printed.contains("    取货单。三号货架两箱"));
    }
}
