/*
 * Wraps byte payloads in frames for a serial link and recovers them from an incoming byte stream.
 * A frame is 0x10 0x02, then the payload with every 0x10 doubled, then 0x10 0x03 and one checksum
 * byte, which is the sum of all earlier frame bytes modulo 256. processData feeds bytes one at a
 * time into a state machine whose state lives in currentState, crc and collected between calls, so
 * one frame may be split over any number of buffers. Complete frames and errors go to the
 * FrameListener, which must be set before such data arrives. formBSCFrame is the static sending
 * side of the same format.
 */
package com.calrotec.wsnlibrary.protocol.wsndemo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class BSCFrameFormer {

    /**
     * States in the order a well-formed frame passes through them.
     */
    private enum State { WAIT_SYMBOL_CONTROL, WAIT_SYMBOL_START, COLLECT_DATA, SYMBOL_CONTROL_RECEIVED, WAIT_CRC }

    final static byte SYMBOL_CONTROL = 0x10;
    final static byte SYMBOL_START = 0x02;
    final static byte SYMBOL_END = 0x03;
    final static int MAX_LENGTH = Integer.MAX_VALUE;
    final static int CRC_NORMIR = 256;
    
    /**
     * Unescaped payload of the frame being received; it is cleared at each new start byte.
     */
    private final List<Byte> collected;
    private State           currentState;
    private FrameListener   frameListener;
    private boolean         checkLength;
    /**
     * Running checksum of every frame byte seen so far, including the escape and end markers but
     * not the checksum byte itself.
     */
    private int             crc;
    
    public BSCFrameFormer() {
        collected = new ArrayList<Byte>();
        currentState = State.WAIT_SYMBOL_CONTROL;
        checkLength = true;
        crc = 0;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }
    
    /**
     * A null or empty buffer is ignored; otherwise the buffer's position is advanced to its limit.
     */
    public void processData(ByteBuffer byteBuffer) {
        if (byteBuffer != null && byteBuffer.remaining() > 0) {
            while (byteBuffer.hasRemaining()) {
                byte nextByte = byteBuffer.get();
                nextByte(nextByte);
            }
        }
    }

    private void nextByte(byte nextByte) {
        switch (currentState) {

            case WAIT_SYMBOL_CONTROL:
                if (nextByte == SYMBOL_CONTROL) {
                    // The sum starts with the control byte itself, matching the sender, which also
                    // counts its leading 0x10.
                    crc = SYMBOL_CONTROL;
                    currentState = State.WAIT_SYMBOL_START;
                }
                break;

            case WAIT_SYMBOL_START:
                // The byte is added before the test; when it is not 0x02 the state falls back to
                // waiting, and the next 0x10 resets the sum anyway.
                crc = (crc + nextByte) % CRC_NORMIR;
                if (nextByte == SYMBOL_START) {
                    collected.clear();
                    currentState = State.COLLECT_DATA;
                } else
                    currentState = State.WAIT_SYMBOL_CONTROL;
                break;

            case COLLECT_DATA:
                crc = (crc + nextByte) % CRC_NORMIR;
                // A 0x10 inside the payload is not stored yet. The next byte decides whether it is
                // an escaped data byte, the end marker, or a new start.
                if (nextByte == SYMBOL_CONTROL)
                    currentState = State.SYMBOL_CONTROL_RECEIVED;
                else {
                    collected.add(nextByte);
                    if (checkLength && collected.size() > MAX_LENGTH)
                        currentState = State.WAIT_SYMBOL_START;
                }
                break;

            case SYMBOL_CONTROL_RECEIVED:
                crc = (crc + nextByte) % CRC_NORMIR;
                if (nextByte == SYMBOL_CONTROL) {
                    // A doubled 0x10 yields one stored data byte, but both copies were added to
                    // the checksum, as the sender also adds both.
                    collected.add(nextByte);
                    currentState = State.COLLECT_DATA;
                } else if (nextByte == SYMBOL_END)
                    currentState = State.WAIT_CRC;
                else if (nextByte == SYMBOL_START){

                    // A new frame start arrived before SYMBOL_END: drop the
                    // collected data and start collecting the new frame.
                    crc = SYMBOL_CONTROL;
                    // Restarts the sum as if 0x10 0x02 had just arrived: 16 + 2 = 18.
                    crc = (crc + SYMBOL_START) % CRC_NORMIR;
                    collected.clear();
                    frameListener.processError("Collected data were recieved without SYMBOL_END. These data are dropped.");
                    
                    currentState = State.COLLECT_DATA;
                } else {
                    frameListener.processError("Frame contains unexpected symbol after SYMBOL_CONTROL. This frame will be dropped.");
                    // The partial payload is left in collected; the next start byte clears it.
                    currentState = State.WAIT_SYMBOL_CONTROL;
                }
                break;

            case WAIT_CRC:
                // The byte after 0x10 0x03 is the checksum and is not summed. The frame is
                // delivered or reported, and the state always returns to waiting.
                processCollected(nextByte);
                currentState = State.WAIT_SYMBOL_CONTROL;
                break;
        }
    }

    private void processCollected(byte crcFromFrame) {
        // With bytes above 0x7F the sum can go negative, because Java's % keeps the sign. The cast
        // keeps only the low eight bits, so both sides still agree modulo 256.
        byte calculatedCrc = (byte) crc;
        if (crcFromFrame == calculatedCrc) {
            byte[] formedFrame = new byte[collected.size()];
            int ind = 0;
            for (Byte collectedByte : collected)
                formedFrame[ind++] = collectedByte.byteValue();
            frameListener.frameFormed(formedFrame);
        } else
            frameListener.processError("crc error " + calculatedCrc + " " + crcFromFrame);
        crc = 0;
    }

    public static byte[] formBSCFrame(byte[] data) {
        if (data != null && data.length > 0) {
            // Example: data {0x05} gives 16+2+16+3 = 37, plus 5 = 42, so the frame is 10 02 05 10
            // 03 2A. The receiver's trace reaches the same 42.
            int crc = SYMBOL_CONTROL;
            // The trailing SYMBOL_CONTROL and SYMBOL_END are counted in advance.
            crc = (crc+SYMBOL_START+SYMBOL_CONTROL+SYMBOL_END) % CRC_NORMIR;
            final List<Byte> dataToSend = new LinkedList<Byte>();
            
            dataToSend.add(SYMBOL_CONTROL);
            dataToSend.add(SYMBOL_START);
            for (int ind = 0; ind < data.length; ind++) {
                byte dataByte = data[ind];
                dataToSend.add(dataByte);
                crc = (crc+dataByte) % CRC_NORMIR;
                // Each 0x10 in the payload is sent twice and both copies are summed, matching the
                // receiver's SYMBOL_CONTROL_RECEIVED handling.
                if (dataByte == SYMBOL_CONTROL) {
                    dataToSend.add(dataByte);
                    crc = (crc+dataByte) % CRC_NORMIR;
                }
            }
            
            dataToSend.add(SYMBOL_CONTROL);
            dataToSend.add(SYMBOL_END);
            dataToSend.add((byte) crc);
            
            byte[] sendedData = new byte[dataToSend.size()];
            int ind = 0;
            for (Byte byteToSend : dataToSend) {
                sendedData[ind++] = byteToSend.byteValue();
            }
            
            return sendedData;
        } else {
            // A null or empty payload produces no frame.
            return null;
        }
    }

}
