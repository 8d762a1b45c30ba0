/*
 * Holds the state of one framed exchange. Outgoing data is buffered, cut into 16-byte frames and
 * walked with frameIndex. The counter methods work out the byte to send next and store in
 * recCounter the counter expected back, which isFrameCounterMatch then checks. A list of vCards
 * feeds the exchange one at a time, and loadNextVcard resets the protocol fields before loading
 * the next vCard's key, opcode and data. set_k builds the key from Ku, so it must follow
 * loadNextVcard.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.List;

final class FrameController
{
    /**
     * Number of whole 16-byte frames in dataOUT, recomputed by set_CandM on each append.
     */
    private int frameCount;

    //constants
    static final byte INI_ARCBLUE = 0;
    static final byte INI_SMARTPHONE = 1;
    private byte INITIATOR;

    private int COOLDOWN_TIME_OTHER_DEVICE;

    private int COOLDOWN_TIME_SAME_DEVICE;

    //vars
    byte op, statusCode;

    //for protocol use only
    byte[] hash_In;
    private List<Byte> dataIN;
    private List<Byte> dataOUT;

    private byte inCounter;

    //incrementing counter during message.
    private byte seqCount;

    /**
     * Counter the next reply must carry; each counter method sets it, and isFrameCounterMatch
     * replaces it with its Util.setBit form.
     */
    private int recCounter;

    //Ku, vCard key
    String Ku;

    byte[] IV;
    byte[] ACK;

    private byte frameIndex;//frameCount is the total number of these

    private byte[] key;


    //flags
    boolean dataUsable = false;
    ArcBlueDevice _device;
    boolean disconnectAfter = false;
    int mode = 0;
    boolean disconnectOnBadFrame;

    //private
    private boolean autoDisconnect = true;

    private List<Vcard> vCards = new ArrayList<Vcard>();
    private int vCardIndex = 0;

    FrameController(byte initiator, int cdtimesame, int cdtimeother)
    {
        INITIATOR = initiator;
        constructor(INITIATOR);

        // These must follow constructor(), which resets both cooldowns to 3000 and 1000.
        COOLDOWN_TIME_SAME_DEVICE = cdtimesame;
        COOLDOWN_TIME_OTHER_DEVICE = cdtimeother;
    }

    /**
     * Keeps the default cooldowns of 3000 for the same device and 1000 for another.
     */
    FrameController(byte initiator)
    {
	    INITIATOR = initiator;
	    constructor(INITIATOR);
    }

    /**
     * Builds new buffers and resets counters, op, key and status; vCards, vCardIndex, Ku and
     * frameCount are left as they are, so the vCard position survives a reload.
     */
    private void constructor(byte initiator)
    {
        dataIN = new ArrayList<Byte>();
        dataOUT = new ArrayList<Byte>();

        IV = new byte[16];
        ACK = new byte[16];

        inCounter = 0;

        seqCount = 1;
        frameIndex = 1;

        recCounter = 0;

        dataUsable = false;
        op = -0x01;


        key = null;

        statusCode = 0x00;

        disconnectOnBadFrame = false;

        this.INITIATOR = initiator;

        COOLDOWN_TIME_SAME_DEVICE = 3000;
        COOLDOWN_TIME_OTHER_DEVICE = 1000;



    }

    private void constructor(byte initiator, int cdtimesame, int cdtimeother)
    {
        constructor(initiator);

        COOLDOWN_TIME_SAME_DEVICE = cdtimesame;
        COOLDOWN_TIME_OTHER_DEVICE = cdtimeother;
    }

    int getCOOLDOWN_TIME_SAME_DEVICE()
    {
        return COOLDOWN_TIME_SAME_DEVICE;
    }

    int getCOOLDOWN_TIME_OTHER_DEVICE()
    {
        return COOLDOWN_TIME_OTHER_DEVICE;
    }

    private void set_CandM()
    {
        // Integer division drops a tail shorter than 16 bytes: 40 bytes give frameCount 2, so
        // bytes 32 to 39 are never sent as a frame.
        frameCount = getDataOutSize() / 16;
        frameIndex = 0x01;
    }

    void set_k(byte[] lock)
    {
        //AES ECB with Ku
        key = Crypto.encryptECB_HASH_K(Ku, lock);
    }
    byte[] get_k()
    {
        return key;
    }
    //frame might receive bytes from the reader
    void appendDataIn(byte[] array)
    {
        if (array == null || array.length == 0)
            return;
        for (byte thing : array)
            dataIN.add(thing);
    }
    //frame might have an initial amount of data to send
    void appendDataOut(byte[] array)
    {
        if (array == null || array.length == 0)
            return;
        for (byte thing : array)
            dataOUT.add(thing);
        set_CandM();
    }

    private int getDataOutSize()
    {
        return dataOUT.size();
    }
    byte[] getDataOutFrame()
    {
        byte[] b = new byte[16];
        int j = 0;
        // frameIndex 1 reads bytes 0 to 15 and frameIndex 2 reads bytes 16 to 31; if dataOUT holds
        // fewer than start + 16 bytes, dataOUT.get throws IndexOutOfBoundsException.
        int start = (frameIndex-1) * 16;

        for (int i = start; i < (start + 16); i++)
        {
            b[j] = dataOUT.get(i);
            j++;
        }
        return b;
    }

    byte[] getDataOut()
    {
        // Builds a new array, so later appends do not change a result already returned.
        Object[] array = dataOUT.toArray();
        byte[] bAr = new byte[array.length];
        for (int i = 0; i < array.length; ++i)
        {
            Byte b = (Byte) (array[i]);
            bAr[i] = b;
        }
        return bAr;
    }

    byte[] getDataIn()
    {
        Object[] array = dataIN.toArray();
        byte[] bAr = new byte[array.length];
        for (int i = 0; i < array.length; ++i)
        {
            Byte b = (Byte) (array[i]);
            bAr[i] = b;
        }
        return bAr;
    }
    /**
     * With frameCount 3 this is false for frameIndex 1 and 2 and true from 3 on; with no data
     * (frameCount 0) it is true at once.
     */
    boolean isDataOutLastFrame()
    {
        //zero or negative means no more
        if (frameCount - frameIndex < 1)
            return true;
        else
            return false;
    }

    byte f00()
    {
        recCounter = 1;
        return 0x00;
    }
    //first sending operation
    byte _in_1()
    {
        // With inCounter 0 this sends 1 and expects 2 back.
        byte cb = (byte)(inCounter + 1);
        recCounter = (cb + 1);
        return cb;
    }

    void set_in_to1()
    {
        inCounter = 0x01;
    }
    //in, 2n-1
    byte _2n_in_1()
    {
        // With seqCount 1 and inCounter 1 this sends 4 and expects 5, and seqCount moves to 2 for
        // the next call.
        byte cb = (byte)((seqCount * 2) + inCounter + 1);
        seqCount++;
        recCounter = (cb + 1);
        return cb;
    }
    //in, 2m-1
    byte _2_2n_1_in_2m_1()
    {
        // With seqCount 2, inCounter 1 and frameIndex 1 this gives 2 + 2 + 1 + 0 = 5. While frames
        // remain, 5 goes out through Util.setBit with 7 and 6 is expected; on the last frame 5 is
        // both sent and expected.
        byte cb = (byte)(((seqCount - 1)*2) + 2 + inCounter + ((frameIndex - 1) * 2));
        //if there are more frames left to send
        if (frameCount - frameIndex >= 1)
        {
            recCounter = (cb + 1);
            return Util.setBit(cb,7);
        }
        else
        {
            recCounter = cb;
            return cb;
        }

    }//in, 2m-1
    byte _2_2n_1_in_2m_1_1()
    {
        // Same value as _2_2n_1_in_2m_1 plus one, always sent as is; 5 becomes 6, and 7 is
        // expected.
        byte cb = (byte)(((seqCount - 1)*2) + 2 + inCounter + ((frameIndex - 1) * 2));
        cb++;
        recCounter = (cb + 1);
        return cb;
    }


    boolean isFrameCounterMatch(byte counter)
    {
        //compare both with bit 7 set
        recCounter = Util.setBit((byte)recCounter,7);
        // recCounter is overwritten before the compare, so it keeps the converted value
        // afterwards.
        return Util.setBit(counter,7) == recCounter;
    }
    //increment the frame
    void mInc()
    {
        // Moves getDataOutFrame to the next 16 bytes and raises the frame-based counters by 2.
        frameIndex++;
    }

    //can be disconnected after operation
    boolean isAutoDisconnect()
    {
        return autoDisconnect;
    }
    void setvCards(List<Vcard> list)
    {
        vCards = list;
    }

    boolean loadNextVcard()
    {
	    // The reset runs even when no vCard is left, and it passes the current cooldowns so they
	    // do not fall back to the defaults.
	    constructor(INITIATOR, COOLDOWN_TIME_SAME_DEVICE, COOLDOWN_TIME_OTHER_DEVICE);
	    if (isLastVcard())
            return false;
        else
        {
            Vcard vc = vCards.get(vCardIndex);
            // Opcode 65 needs a known device with firmware 7 or above and a CSN or CSNplus vCard;
            // every other case, including a null _device, gets 64.
            if (_device != null && (vc.isCSN() || vc.isCSNplus()) && _device.getFirmware() >= 7)
                op = 65;
            else
                op = 64;
            statusCode = 0x01;
            Ku = vc.getKru();
            appendDataOut(Util.padTo16(vc.getData_array()));
            // Advancing after loading makes getThisVcard (index - 1) return this vCard.
            vCardIndex++;
            return true;
        }
    }
    //return current vcard
    Vcard getThisVcard()
    {
        try
        {
            // Before the first load the index is -1, so the get throws and null is returned.
            return vCards.get(vCardIndex - 1);
        }
        catch (Exception e)
        { return null; }
    }
    boolean isLastVcard()
    {
        if (vCards == null)
        { return false; }
        else
        { return (vCards.size() <= vCardIndex); }
    }
    int getVcardCount()
    {
        if (vCards == null)
            return 0;
        else
            return vCards.size();
    }
    void flush()
    {
        //overwrite buffers and keys before dropping them
        if (dataIN !=null && dataIN.size()>0)
            for (int i=0;i<dataIN.size();i++)
                dataIN.set(i, Util.randomByte());

        if (dataIN !=null)
            dataIN.clear();
        // After flush the buffers are null; loadNextVcard's reset builds new ones before data can
        // be appended again.
        dataIN = null;


        if (dataOUT !=null && dataOUT.size()>0)
            for (int i=0;i<dataOUT.size();i++)
                dataOUT.set(i, Util.randomByte());

        if (dataOUT !=null)
            dataOUT.clear();
        dataOUT = null;


        if (IV != null && IV.length>0)
            for (int i = 0; i < IV.length ; i++)
                IV[i] = Util.randomByte();
        IV = null;


        //also flush Ku
        Util.randomFiller(Ku);

        if (key != null && key.length>0)
            for (int i = 0; i < key.length; i++)
            key[i] = Util.randomByte();
        key = null;

    }
}
