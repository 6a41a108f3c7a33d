/*
 * Reads, debits, recharges and initialises a MIFARE Classic cashless card through Android NFC.
 * Every public operation connects to the tag and calls loadCardContext. That call checks sector 0
 * with the first six bytes of the base key and proves that block 2 equals a hash of blocks 0 and
 * 1. It then reads blocks 4 to 6 with a key derived from the base key and the UID, and checks each
 * block's 8-byte hash tail before reading the optional block 8. Writes copy the loaded blocks,
 * change the little-endian 4-byte value fields in bytes 0 to 7, and recompute the tail with
 * setShaBlock before writing. The connection is always closed in a finally block.
 */
package pos.bralato.cashless;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;

/**
 * Instances hold only the two key arrays and no card state, so each public call works from a fresh
 * read of the tag.
 */
public class CashlessMifareHelper {
    private static final String TAG = "CashlessMifare";
    /**
     * Stored in bytes 0 to 3 of block 1 by formatCard and read back as CardData.version.
     */
    private static final long CARD_VERSION = 1;
    /**
     * Tried as a fallback key A whenever a caller passes allowDefaultKey. It is also used for both
     * keys of the trailer that is built when an existing trailer cannot be read.
     */
    private static final byte[] KEY_DEFAULT = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * Copied into bytes 6 to 9 of every trailer block this class builds.
     */
    private static final byte[] TRAILER_ACCESS_BYTES_DEFAULT = new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69};
    /**
     * The first six UTF-8 bytes of the base key. It authenticates sector 0 (blocks 0 to 3) and is
     * written as both keys of trailer 3 by formatCard.
     */
    private final byte[] sector0Key;
    /**
     * The full UTF-8 base key. generateNewKey combines it with the UID to get the key for sectors
     * 1 and 2.
     */
    private final byte[] userKeyBytes;

    /**
     * Carries every failure reported to callers. Tag I/O errors are wrapped as the cause, and
     * authentication or validation failures have no cause.
     */
    public static class CashlessException extends Exception {
        public CashlessException(String message) {
            super(message);
        }

        public CashlessException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Parsed snapshot of one card. It is filled by loadCardContext, or rebuilt from computed
     * values after a write. Money fields are in cents.
     */
    public static class CardData {
        /**
         * Uppercase hex of the UID. loadCardContext also copies it into cardNumber and cardName.
         */
        public String cardUid = "";
        public String cardNumber = "";
        public String cardName = "";
        public long version = 0;
        public long maxMoneyCents = 0;
        public long maxFreeMoneyCents = 0;
        public long maxCounter = 0;
        /**
         * Bytes 0 to 3 of block 4. Each write of block 4 bumps it through addSyncroPos.
         */
        public long syncroPos = 0;
        public long actualMoneyCents = 0;
        public long actualFreeMoneyCents = 0;
        public long counter1 = 0;
        public long counter2 = 0;
        public long counter3 = 0;
        public long counter4 = 0;
        /**
         * Byte 4 of block 8, so only the values 0 to 255 come from the card.
         */
        public int statusFlags = 0;
        /**
         * The three block-8 flags together encode four load outcomes. Unreadable gives all false.
         * All-zero gives readable and valid but not initialized. Correct hash gives all true.
         * Wrong hash gives readable and initialized but not valid.
         */
        public boolean block8Readable = false;
        public boolean block8Valid = false;
        public boolean block8Initialized = false;

        /**
         * State n maps to bit n-1. For example, statusFlags 0x05 makes states 1 and 3 active. Any
         * state outside 1 to 8 is reported as inactive.
         */
        public boolean isStateActive(int state) {
            if (state < 1 || state > 8) return false;
            return (statusFlags & (1 << (state - 1))) != 0;
        }

        /**
         * cardUid and syncroPos are not included. A JSONException is swallowed, and the object
         * built up to that point is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("card_name", cardName);
                json.put("card_number", cardNumber);
                json.put("version", version);
                json.put("max_money", maxMoneyCents);
                json.put("max_free_money", maxFreeMoneyCents);
                json.put("max_counter", maxCounter);
                json.put("actual_money", actualMoneyCents);
                json.put("actual_free_money", actualFreeMoneyCents);
                json.put("counter_1", counter1);
                json.put("counter_2", counter2);
                json.put("counter_3", counter3);
                json.put("counter_4", counter4);
                json.put("status_flags", statusFlags);
                json.put("block8_readable", block8Readable);
                json.put("block8_valid", block8Valid);
                json.put("block8_initialized", block8Initialized);
                // Adds one boolean per state as the keys state_1 to state_8, derived from
                // statusFlags.
                for (int i = 1; i <= 8; i++) {
                    json.put("state_" + i, isStateActive(i));
                }
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /**
     * Outcome of consumeCard: how the payment was split between normal and free money, plus the
     * card as it stands after the write. consumeCard always sets pagoToken to false.
     */
    public static class ConsumeResult {
        public CardData cardData;
        public long paymentAmountCents = 0;
        public long usedMoneyCents = 0;
        public long usedFreeMoneyCents = 0;
        public boolean pagoToken = false;
    }

    /**
     * Keeps the UID, the derived key and the raw blocks 4 to 6 from one load. Writes can then
     * start from the bytes actually read, for example to keep the sync counter of block 4.
     */
    private static class CardContext {
        byte[] uidBytes;
        byte[] derivedKey;
        byte[] block4;
        byte[] block5;
        byte[] block6;
        CardData cardData;
    }

    /**
     * Rejects a null or blank key and requires at least 6 UTF-8 bytes. For example, "abcde" fails,
     * while "abcdef" passes and its six bytes become the whole sector-0 key.
     */
    public CashlessMifareHelper(String userKey) throws CashlessException {
        if (userKey == null || userKey.trim().isEmpty()) {
            throw new CashlessException("Falta la clave base cashless.");
        }
        try {
            this.userKeyBytes = userKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CashlessException("No se pudo preparar la clave base cashless.", e);
        }
        if (this.userKeyBytes.length < 6) {
            throw new CashlessException("La clave base cashless no es valida.");
        }
        this.sector0Key = Arrays.copyOf(this.userKeyBytes, 6);
    }

    /**
     * Only reads: any validation failure in loadCardContext is thrown as a CashlessException, and
     * a lost tag surfaces as an IOException wrapped here.
     */
    public CardData readCard(Tag tag) throws CashlessException {
        MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            AppLog.e(TAG, "readCard: MifareClassic.get(tag)=null techs="
                    + java.util.Arrays.toString(tag.getTechList()));
            throw new CashlessException("La tarjeta o el dispositivo no soportan MIFARE Classic.");
        }
        try {
            mifare.connect();
            AppLog.d(TAG, "readCard: connected type=" + mifare.getType()
                    + " size=" + mifare.getSize()
                    + " sectors=" + mifare.getSectorCount());
            CardContext context = loadCardContext(mifare, tag);
            return context.cardData;
        } catch (IOException e) {
            throw new CashlessException("No se pudo leer la tarjeta cashless.", e);
        } finally {
            closeQuietly(mifare);
        }
    }

    /**
     * Negative amounts are refused. Zero is accepted and still rewrites block 4 with a bumped sync
     * counter, and block 8 too when it is readable.
     */
    public ConsumeResult consumeCard(Tag tag, long paymentAmountCents) throws CashlessException {
        if (paymentAmountCents < 0) {
            throw new CashlessException("No se soporta recarga NFC local en esta APK.");
        }
        MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            AppLog.e(TAG, "consumeCard: MifareClassic.get(tag)=null techs="
                    + java.util.Arrays.toString(tag.getTechList()));
            throw new CashlessException("La tarjeta o el dispositivo no soportan MIFARE Classic.");
        }
        try {
            mifare.connect();
            AppLog.d(TAG, "consumeCard: connected type=" + mifare.getType()
                    + " size=" + mifare.getSize()
                    + " sectors=" + mifare.getSectorCount());
            CardContext context = loadCardContext(mifare, tag);
            long currentMoneyCents = context.cardData.actualMoneyCents;
            long currentFreeMoneyCents = context.cardData.actualFreeMoneyCents;
            // Checks the combined balance. For example, money 300 plus free money 500 covers a
            // payment of 700 but not 900.
            if ((currentMoneyCents + currentFreeMoneyCents) < paymentAmountCents) {
                throw new CashlessException("Saldo insuficiente en la tarjeta cashless.");
            }
            // Normal money is spent first and free money covers the rest. Payment 700 with money
            // 300 and free money 500 gives usedMoney 300, remaining 400, usedFree 400, and final
            // balances 0 and 100.
            long usedMoneyCents = Math.min(currentMoneyCents, paymentAmountCents);
            long remainingPayment = paymentAmountCents - usedMoneyCents;
            long usedFreeMoneyCents = Math.min(currentFreeMoneyCents, remainingPayment);
            long updatedMoneyCents = currentMoneyCents - usedMoneyCents;
            long updatedFreeMoneyCents = currentFreeMoneyCents - usedFreeMoneyCents;
            AppLog.d(TAG, "consumeCard: split paymentAmount=" + paymentAmountCents
                    + " currentMoney=" + currentMoneyCents
                    + " currentFreeMoney=" + currentFreeMoneyCents
                    + " usedMoney=" + usedMoneyCents
                    + " usedFreeMoney=" + usedFreeMoneyCents
                    + " updatedMoney=" + updatedMoneyCents
                    + " updatedFreeMoney=" + updatedFreeMoneyCents);

            byte[] updatedBlock4 = Arrays.copyOf(context.block4, context.block4.length);
            // Bumps the sync counter, for example 5 to 6. It wraps after 1000, as addSyncroPos
            // shows.
            addSyncroPos(updatedBlock4, 1000);
            setActualCurrencyCents(updatedBlock4, updatedMoneyCents);
            // Must follow the field updates, because the tail is hashed over bytes 0 to 7. If the
            // order changed, the next load would reject block 4.
            setShaBlock(context.uidBytes, updatedBlock4, 8, 4);
            // Block 4 is written before block 8, and the two writes are separate. If the second
            // write throws, block 4 on the card already holds the new money balance.
            writeBlock(mifare, 4, context.derivedKey, updatedBlock4, true);

            // An unreadable block 8 loads as zero free money, so usedFreeMoneyCents > 0 only
            // happens when block 8 is readable. Rewriting it also turns an all-zero block 8 into a
            // hashed, initialized one.
            if (usedFreeMoneyCents > 0 || context.cardData.block8Readable) {
                byte[] updatedBlock8 = buildBlock8ForCharge(context, updatedFreeMoneyCents);
                writeBlock(mifare, 8, context.derivedKey, updatedBlock8, true);
            }

            // Built from the computed values rather than a re-read. Counters and flags are copied
            // unchanged.
            CardData updatedCard = new CardData();
            updatedCard.cardUid = context.cardData.cardUid;
            updatedCard.cardNumber = context.cardData.cardNumber;
            updatedCard.cardName = context.cardData.cardName;
            updatedCard.version = context.cardData.version;
            updatedCard.maxMoneyCents = context.cardData.maxMoneyCents;
            updatedCard.maxFreeMoneyCents = context.cardData.maxFreeMoneyCents;
            updatedCard.maxCounter = context.cardData.maxCounter;
            updatedCard.syncroPos = getSyncroPos(updatedBlock4);
            updatedCard.actualMoneyCents = updatedMoneyCents;
            updatedCard.actualFreeMoneyCents = updatedFreeMoneyCents;
            updatedCard.counter1 = context.cardData.counter1;
            updatedCard.counter2 = context.cardData.counter2;
            updatedCard.counter3 = context.cardData.counter3;
            updatedCard.counter4 = context.cardData.counter4;
            updatedCard.statusFlags = context.cardData.statusFlags;
            updatedCard.block8Initialized = context.cardData.block8Initialized;
            updatedCard.block8Valid = context.cardData.block8Valid;
            updatedCard.block8Readable = context.cardData.block8Readable;

            ConsumeResult result = new ConsumeResult();
            result.cardData = updatedCard;
            result.paymentAmountCents = paymentAmountCents;
            result.usedMoneyCents = usedMoneyCents;
            result.usedFreeMoneyCents = usedFreeMoneyCents;
            result.pagoToken = false;
            return result;
        } catch (IOException e) {
            throw new CashlessException("No se pudo actualizar la tarjeta cashless.", e);
        } finally {
            closeQuietly(mifare);
        }
    }

    /**
     * Adds money and counter amounts to the card. Every delta must be zero or more, and at least
     * one must be positive.
     */
    public CardData chargeCard(Tag tag, long moneyCents, long freeMoneyCents, long counter1Delta, long counter2Delta, long counter3Delta, long counter4Delta) throws CashlessException {
        if (moneyCents < 0 || freeMoneyCents < 0 || counter1Delta < 0 || counter2Delta < 0 || counter3Delta < 0 || counter4Delta < 0) {
            throw new CashlessException("Los importes o contadores de recarga no son validos.");
        }
        if (moneyCents == 0 && freeMoneyCents == 0 && counter1Delta == 0 && counter2Delta == 0 && counter3Delta == 0 && counter4Delta == 0) {
            throw new CashlessException("No hay recarga pendiente para grabar en la tarjeta cashless.");
        }

        MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            AppLog.e(TAG, "chargeCard: MifareClassic.get(tag)=null techs="
                    + java.util.Arrays.toString(tag.getTechList()));
            throw new CashlessException("La tarjeta o el dispositivo no soportan MIFARE Classic.");
        }

        try {
            mifare.connect();
            AppLog.d(TAG, "chargeCard: connected type=" + mifare.getType()
                    + " size=" + mifare.getSize()
                    + " sectors=" + mifare.getSectorCount()
                    + " money=" + moneyCents
                    + " freeMoney=" + freeMoneyCents
                    + " counters=" + counter1Delta + "," + counter2Delta + "," + counter3Delta + "," + counter4Delta);
            CardContext context = loadCardContext(mifare, tag);
            // Block 8 is always written below, so a card whose sector 2 cannot be authenticated is
            // refused before any write.
            if (!context.cardData.block8Readable) {
                throw new CashlessException("No se pudo autenticar el bloque 8 para escritura.");
            }

            // Sums are formed in long arithmetic. Only the low 32 bits of each sum reach the card
            // through longToByteArray4.
            long updatedMoneyCents = context.cardData.actualMoneyCents + moneyCents;
            long updatedFreeMoneyCents = context.cardData.actualFreeMoneyCents + freeMoneyCents;
            long updatedCounter1 = context.cardData.counter1 + counter1Delta;
            long updatedCounter2 = context.cardData.counter2 + counter2Delta;
            long updatedCounter3 = context.cardData.counter3 + counter3Delta;
            long updatedCounter4 = context.cardData.counter4 + counter4Delta;

            // A limit of 0 means no limit. For example, max 5000 with balance 4000 and a charge of
            // 1500 gives 5500, which is rejected.
            if (context.cardData.maxMoneyCents > 0 && updatedMoneyCents > context.cardData.maxMoneyCents) {
                throw new CashlessException("La recarga supera el saldo maximo permitido en la tarjeta cashless.");
            }
            if (context.cardData.maxFreeMoneyCents > 0 && updatedFreeMoneyCents > context.cardData.maxFreeMoneyCents) {
                throw new CashlessException("La recarga supera el saldo regalo maximo permitido en la tarjeta cashless.");
            }
            // One shared maxCounter bounds all four counters, and any single counter above it
            // rejects the whole charge.
            if ((context.cardData.maxCounter > 0)
                    && (updatedCounter1 > context.cardData.maxCounter
                    || updatedCounter2 > context.cardData.maxCounter
                    || updatedCounter3 > context.cardData.maxCounter
                    || updatedCounter4 > context.cardData.maxCounter)) {
                throw new CashlessException("La recarga supera el maximo permitido en alguno de los contadores.");
            }

            // All limit checks run before this first write, so a rejected charge leaves the card
            // untouched. The writes then go in the order 4, 5, 6, 8.
            byte[] updatedBlock4 = Arrays.copyOf(context.block4, context.block4.length);
            addSyncroPos(updatedBlock4, 1000);
            setActualCurrencyCents(updatedBlock4, updatedMoneyCents);
            setShaBlock(context.uidBytes, updatedBlock4, 8, 4);
            writeBlock(mifare, 4, context.derivedKey, updatedBlock4, true);

            byte[] updatedBlock5 = Arrays.copyOf(context.block5, context.block5.length);
            // Block 5 holds counter 1 in bytes 0 to 3 and counter 2 in bytes 4 to 7. Block 6 holds
            // counters 3 and 4 the same way.
            setActualCounter(updatedBlock5, true, updatedCounter1);
            setActualCounter(updatedBlock5, false, updatedCounter2);
            setShaBlock(context.uidBytes, updatedBlock5, 8, 5);
            writeBlock(mifare, 5, context.derivedKey, updatedBlock5, true);

            byte[] updatedBlock6 = Arrays.copyOf(context.block6, context.block6.length);
            setActualCounter(updatedBlock6, true, updatedCounter3);
            setActualCounter(updatedBlock6, false, updatedCounter4);
            setShaBlock(context.uidBytes, updatedBlock6, 8, 6);
            writeBlock(mifare, 6, context.derivedKey, updatedBlock6, true);

            byte[] updatedBlock8 = buildBlock8ForCharge(context, updatedFreeMoneyCents);
            writeBlock(mifare, 8, context.derivedKey, updatedBlock8, true);

            CardData updatedCard = new CardData();
            updatedCard.cardUid = context.cardData.cardUid;
            updatedCard.cardNumber = context.cardData.cardNumber;
            updatedCard.cardName = context.cardData.cardName;
            updatedCard.version = context.cardData.version;
            updatedCard.maxMoneyCents = context.cardData.maxMoneyCents;
            updatedCard.maxFreeMoneyCents = context.cardData.maxFreeMoneyCents;
            updatedCard.maxCounter = context.cardData.maxCounter;
            updatedCard.syncroPos = getSyncroPos(updatedBlock4);
            updatedCard.actualMoneyCents = updatedMoneyCents;
            updatedCard.actualFreeMoneyCents = updatedFreeMoneyCents;
            updatedCard.counter1 = updatedCounter1;
            updatedCard.counter2 = updatedCounter2;
            updatedCard.counter3 = updatedCounter3;
            updatedCard.counter4 = updatedCounter4;
            updatedCard.statusFlags = context.cardData.statusFlags;
            updatedCard.block8Readable = context.cardData.block8Readable;
            updatedCard.block8Valid = context.cardData.block8Valid;
            updatedCard.block8Initialized = context.cardData.block8Initialized;
            return updatedCard;
        } catch (IOException e) {
            throw new CashlessException("No se pudo actualizar la tarjeta cashless.", e);
        } finally {
            closeQuietly(mifare);
        }
    }

    /**
     * Overwrites block 8 with the given free money and flags, without checking any limit. The full
     * context load still runs first, so only a card that passes sector 0 and block 4 to 6
     * validation gets written.
     */
    public CardData writeBlock8(Tag tag, long freeMoneyCents, int statusFlags) throws CashlessException {
        MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            AppLog.e(TAG, "writeBlock8: MifareClassic.get(tag)=null techs="
                    + java.util.Arrays.toString(tag.getTechList()));
            throw new CashlessException("La tarjeta o el dispositivo no soportan MIFARE Classic.");
        }

        try {
            mifare.connect();
            CardContext context = loadCardContext(mifare, tag);
            byte[] block8 = new byte[16];
            putByteInArray(block8, longToByteArray4(freeMoneyCents), 0);
            // Only the low 8 bits of statusFlags are stored. For example, 0x1FF is written as
            // 0xFF, and the returned card shows the same masked value.
            block8[4] = (byte) (statusFlags & 0xFF);
            block8[5] = 0;
            block8[6] = 0;
            block8[7] = 0;
            setShaBlock(context.uidBytes, block8, 8, 8);
            writeBlock(mifare, 8, context.derivedKey, block8, true);

            // Returns the loaded CardData object after changing only the block-8 fields. All other
            // values are exactly as read.
            CardData updatedCard = context.cardData;
            updatedCard.actualFreeMoneyCents = freeMoneyCents;
            updatedCard.statusFlags = statusFlags & 0xFF;
            updatedCard.block8Valid = true;
            updatedCard.block8Readable = true;
            updatedCard.block8Initialized = true;
            return updatedCard;
        } catch (IOException e) {
            throw new CashlessException("No se pudo grabar el bloque 8 de la tarjeta cashless.", e);
        } finally {
            closeQuietly(mifare);
        }
    }

    /**
     * Writes sector 0 (config block 1, check block 2, trailer 3), then sector 1 (blocks 4 to 6 and
     * trailer 7), then sector 2 (block 8 and trailer 11). It finishes by reloading the card
     * through the normal validation path. Every trailer gets the same key as key A and key B.
     */
    public CardData formatCard(Tag tag, long maxMoneyCents, long maxFreeMoneyCents, long maxCounter) throws CashlessException {
        MifareClassic mifare = MifareClassic.get(tag);
        if (mifare == null) {
            AppLog.e(TAG, "formatCard: MifareClassic.get(tag)=null techs="
                    + java.util.Arrays.toString(tag.getTechList()));
            throw new CashlessException("La tarjeta o el dispositivo no soportan MIFARE Classic.");
        }

        try {
            mifare.connect();
            byte[] uidBytes = tag.getId();
            if (uidBytes == null || uidBytes.length == 0) {
                throw new CashlessException("No se pudo leer el UID de la tarjeta cashless.");
            }
            byte[] derivedKey = generateNewKey(userKeyBytes, uidBytes);
            derivedKey = Arrays.copyOf(derivedKey, 6);
            AppLog.d(TAG, "formatCard: uid=" + byteArrayToHexString(uidBytes)
                    + " maxMoney=" + maxMoneyCents
                    + " maxFreeMoney=" + maxFreeMoneyCents
                    + " maxCounter=" + maxCounter
                    + " sector0KeyLen=" + sector0Key.length
                    + " derivedKeyLen=" + derivedKey.length);

            // Block 0 must be readable with the sector-0 key or the default key, because block 2
            // is computed from it.
            byte[] block0 = readBlock(mifare, 0, sector0Key, true);
            byte[] existingTrailer0 = tryReadBlock(mifare, 3, sector0Key, true);
            if (existingTrailer0 == null) {
                existingTrailer0 = buildDefaultTrailerBlock(KEY_DEFAULT, KEY_DEFAULT);
            }

            // Block 1 has no hash tail. It holds version, max money, max counter and max free
            // money in 4-byte slots at offsets 0, 4, 8 and 12, and block 2 protects it.
            byte[] block1 = new byte[16];
            putByteInArray(block1, longToByteArray4(CARD_VERSION), 0);
            putByteInArray(block1, longToByteArray4(maxMoneyCents), 4);
            putByteInArray(block1, longToByteArray4(maxCounter), 8);
            putByteInArray(block1, longToByteArray4(maxFreeMoneyCents), 12);

            // Block 2 has the same length as the two inputs, 16 bytes. loadCardContext recomputes
            // it and compares.
            byte[] block2 = byteEncryptionArray(block0, block1);
            byte[] block3 = buildTrailerBlock(existingTrailer0, sector0Key, sector0Key);

            // Each writeBlock re-authenticates, trying the given key and then the default key.
            // Blocks 1 and 2 are written before trailer 3, so they still succeed on a card whose
            // sector 0 is still on the default key.
            writeBlock(mifare, 1, sector0Key, block1, true);
            writeBlock(mifare, 2, sector0Key, block2, true);
            writeBlock(mifare, 3, sector0Key, block3, true);

            // Sync counter 0 becomes 1 and money is 0. The hash makes the block pass
            // validateBlockSha.
            byte[] block4 = new byte[16];
            addSyncroPos(block4, 1000);
            setActualCurrencyCents(block4, 0);
            setShaBlock(uidBytes, block4, 8, 4);

            // All counters start at 0. Only the tail is filled in, so these blocks are not
            // all-zero.
            byte[] block5 = new byte[16];
            setShaBlock(uidBytes, block5, 8, 5);

            byte[] block6 = new byte[16];
            setShaBlock(uidBytes, block6, 8, 6);

            byte[] existingTrailer1 = tryReadBlock(mifare, 7, derivedKey, true);
            if (existingTrailer1 == null) {
                existingTrailer1 = buildDefaultTrailerBlock(KEY_DEFAULT, KEY_DEFAULT);
            }
            byte[] block7 = buildTrailerBlock(existingTrailer1, derivedKey, derivedKey);

            // Data blocks 4 to 6 go before trailer 7. Once trailer 7 is written, sector 1 only
            // opens with the derived key, which the next load uses without fallback.
            writeBlock(mifare, 4, derivedKey, block4, true);
            writeBlock(mifare, 5, derivedKey, block5, true);
            writeBlock(mifare, 6, derivedKey, block6, true);
            writeBlock(mifare, 7, derivedKey, block7, true);

            // Zero free money and zero flags, but with a hash tail. The block is therefore not
            // all-zero, and it loads as initialized and valid.
            byte[] block8 = new byte[16];
            putByteInArray(block8, longToByteArray4(0), 0);
            block8[4] = 0;
            block8[5] = 0;
            block8[6] = 0;
            block8[7] = 0;
            setShaBlock(uidBytes, block8, 8, 8);

            byte[] existingTrailer2 = tryReadBlock(mifare, 11, derivedKey, true);
            if (existingTrailer2 == null) {
                existingTrailer2 = buildDefaultTrailerBlock(KEY_DEFAULT, KEY_DEFAULT);
            }
            byte[] block11 = buildTrailerBlock(existingTrailer2, derivedKey, derivedKey);

            writeBlock(mifare, 8, derivedKey, block8, true);
            writeBlock(mifare, 11, derivedKey, block11, true);

            // The reload throws if anything written does not validate. The fields are then set to
            // the values just written.
            CardContext context = loadCardContext(mifare, tag);
            context.cardData.version = CARD_VERSION;
            context.cardData.maxMoneyCents = maxMoneyCents;
            context.cardData.maxCounter = maxCounter;
            context.cardData.maxFreeMoneyCents = maxFreeMoneyCents;
            context.cardData.actualMoneyCents = 0;
            context.cardData.actualFreeMoneyCents = 0;
            context.cardData.counter1 = 0;
            context.cardData.counter2 = 0;
            context.cardData.counter3 = 0;
            context.cardData.counter4 = 0;
            context.cardData.statusFlags = 0;
            context.cardData.block8Readable = true;
            context.cardData.block8Valid = true;
            context.cardData.block8Initialized = true;
            return context.cardData;
        } catch (IOException e) {
            throw new CashlessException("No se pudo formatear la tarjeta cashless.", e);
        } finally {
            closeQuietly(mifare);
        }
    }

    /**
     * Shared first step of every public operation, and it needs a connected tag. The order
     * matters: the UID first, then sector 0 validation, then blocks 4 to 6 with their hash checks,
     * and finally block 8, which may fail without aborting.
     */
    private CardContext loadCardContext(MifareClassic mifare, Tag tag) throws IOException, CashlessException {
        byte[] uidBytes = tag.getId();
        if (uidBytes == null || uidBytes.length == 0) {
            throw new CashlessException("No se pudo leer el UID de la tarjeta cashless.");
        }

        // The derived key is the sum of the base key and the UID, cut to 6 bytes. For example, a
        // 10-byte key and a 4-byte UID give 10 summed bytes, of which the first 6 are kept.
        byte[] derivedKey = generateNewKey(userKeyBytes, uidBytes);
        derivedKey = Arrays.copyOf(derivedKey, 6);
        AppLog.d(TAG, "loadCardContext: uid=" + byteArrayToHexString(uidBytes)
                + " techs=" + java.util.Arrays.toString(tag.getTechList())
                + " baseKeyLen=" + userKeyBytes.length
                + " sector0KeyLen=" + sector0Key.length
                + " derivedKeyLen=" + derivedKey.length);

        // No default-key fallback here, so a card whose sector 0 still uses the default key fails
        // as unreadable.
        byte[] block0 = readBlock(mifare, 0, sector0Key, false);
        byte[] block1 = readBlock(mifare, 1, sector0Key, false);
        byte[] block2 = readBlock(mifare, 2, sector0Key, false);
        logBlock("block0", block0);
        logBlock("block1", block1);
        logBlock("block2", block2);
        logBlock("block2_expected", byteEncryptionArray(block0, block1));
        // Block 2 must equal the hash of blocks 0 and 1. A card formatted with a different base
        // key fails here.
        boolean cardValid = validateCard(block0, block1, block2);
        AppLog.d(TAG, "validateCard=" + cardValid);
        if (!cardValid) {
            throw new CashlessException("Tarjeta cashless ajena o no valida.");
        }

        // Also read without fallback, and each block's tail must match its own index and this
        // card's UID.
        byte[] block4 = readBlock(mifare, 4, derivedKey, false);
        byte[] block5 = readBlock(mifare, 5, derivedKey, false);
        byte[] block6 = readBlock(mifare, 6, derivedKey, false);
        logBlock("block4", block4);
        logBlock("block5", block5);
        logBlock("block6", block6);

        validateBlockSha(uidBytes, block4, 4, "Bloque 4 invalido.");
        validateBlockSha(uidBytes, block5, 5, "Bloque 5 invalido.");
        validateBlockSha(uidBytes, block6, 6, "Bloque 6 invalido.");

        CardData cardData = new CardData();
        cardData.cardUid = byteArrayToHexString(uidBytes);
        cardData.cardNumber = cardData.cardUid;
        cardData.cardName = cardData.cardUid;
        // Block 1 layout as written by formatCard: version, max money, max counter and max free
        // money, each 4 little-endian bytes.
        cardData.version = byteToLong(cutByteArray(block1, 4, 0));
        cardData.maxMoneyCents = byteToLong(cutByteArray(block1, 4, 4));
        cardData.maxCounter = byteToLong(cutByteArray(block1, 4, 8));
        cardData.maxFreeMoneyCents = byteToLong(cutByteArray(block1, 4, 12));
        cardData.syncroPos = getSyncroPos(block4);
        cardData.actualMoneyCents = readActualCurrencyCents(block4);
        cardData.counter1 = getActualCounter(block5, true);
        cardData.counter2 = getActualCounter(block5, false);
        cardData.counter3 = getActualCounter(block6, true);
        cardData.counter4 = getActualCounter(block6, false);
        AppLog.d(TAG, "parsedCard version=" + cardData.version
                + " maxMoney=" + cardData.maxMoneyCents
                + " actualMoney=" + cardData.actualMoneyCents
                + " maxCounter=" + cardData.maxCounter
                + " counters=" + cardData.counter1 + "," + cardData.counter2 + "," + cardData.counter3 + "," + cardData.counter4);

        // Read with default-key fallback through tryReadBlock, so an authentication failure gives
        // null instead of an exception. The four branches below set the flag combinations
        // described on CardData.
        byte[] block8 = tryReadBlock(mifare, 8, derivedKey, true);
        logBlock("block8", block8);
        if (block8 == null) {
            cardData.actualFreeMoneyCents = 0;
            cardData.statusFlags = 0;
            cardData.block8Initialized = false;
            cardData.block8Valid = false;
            cardData.block8Readable = false;
        } else if (isZeroBlock(block8)) {
            cardData.actualFreeMoneyCents = 0;
            cardData.statusFlags = 0;
            cardData.block8Initialized = false;
            cardData.block8Valid = true;
            cardData.block8Readable = true;
        } else if (isBlockShaValid(uidBytes, block8, 8)) {
            cardData.actualFreeMoneyCents = byteToLong(cutByteArray(block8, 4, 0));
            cardData.statusFlags = block8[4] & 0xFF;
            cardData.block8Initialized = true;
            cardData.block8Valid = true;
            cardData.block8Readable = true;
        } else {
            cardData.actualFreeMoneyCents = 0;
            cardData.statusFlags = 0;
            cardData.block8Initialized = true;
            cardData.block8Valid = false;
            cardData.block8Readable = true;
        }
        AppLog.d(TAG, "block8 status readable=" + cardData.block8Readable
                + " initialized=" + cardData.block8Initialized
                + " valid=" + cardData.block8Valid
                + " freeMoney=" + cardData.actualFreeMoneyCents
                + " flags=" + cardData.statusFlags);

        CardContext context = new CardContext();
        context.uidBytes = uidBytes;
        context.derivedKey = derivedKey;
        context.block4 = block4;
        context.block5 = block5;
        context.block6 = block6;
        context.cardData = cardData;
        return context;
    }

    /**
     * Turns a failed authentication from tryReadBlock into a CashlessException that names the
     * block. I/O errors still propagate as IOException.
     */
    private byte[] readBlock(MifareClassic mifare, int blockIndex, byte[] key, boolean allowDefaultKey) throws IOException, CashlessException {
        byte[] data = tryReadBlock(mifare, blockIndex, key, allowDefaultKey);
        if (data == null) {
            throw new CashlessException("No se pudo leer el bloque " + blockIndex + " de la tarjeta cashless.");
        }
        return data;
    }

    /**
     * Authenticates the block's own sector before every read. It returns null only on
     * authentication failure.
     */
    private byte[] tryReadBlock(MifareClassic mifare, int blockIndex, byte[] key, boolean allowDefaultKey) throws IOException {
        int sector = mifare.blockToSector(blockIndex);
        if (!authenticateSector(mifare, sector, key, allowDefaultKey)) {
            AppLog.w(TAG, "tryReadBlock: auth failed block=" + blockIndex + " sector=" + sector);
            return null;
        }
        AppLog.d(TAG, "tryReadBlock: reading block=" + blockIndex + " sector=" + sector);
        return mifare.readBlock(blockIndex);
    }

    /**
     * Authenticates right before writing, so callers can write blocks of different sectors in any
     * order. An authentication failure is a CashlessException, not an IOException.
     */
    private void writeBlock(MifareClassic mifare, int blockIndex, byte[] key, byte[] data, boolean allowDefaultKey) throws IOException, CashlessException {
        int sector = mifare.blockToSector(blockIndex);
        if (!authenticateSector(mifare, sector, key, allowDefaultKey)) {
            throw new CashlessException("No se pudo autenticar el bloque " + blockIndex + " para escritura.");
        }
        // Trailer blocks hold the sector keys, so their content is not logged
        boolean trailerBlock = blockIndex == mifare.sectorToBlock(sector) + mifare.getBlockCountInSector(sector) - 1;
        AppLog.d(TAG, "writeBlock: block=" + blockIndex + " sector=" + sector + " data="
                + (trailerBlock ? "<trailer>" : byteArrayToHexString(data)));
        mifare.writeBlock(blockIndex, data);
    }

    /**
     * Uses key A only. The given key is tried first, then KEY_DEFAULT if allowed. It returns false
     * when neither works.
     */
    private boolean authenticateSector(MifareClassic mifare, int sector, byte[] key, boolean allowDefaultKey) throws IOException {
        // A key that is not exactly 6 bytes skips straight to the fallback without calling the
        // library.
        if (isValidMifareKey(key) && mifare.authenticateSectorWithKeyA(sector, key)) {
            AppLog.d(TAG, "authenticateSector: sector=" + sector + " key=primary OK");
            return true;
        }
        AppLog.w(TAG, "authenticateSector: sector=" + sector + " key=primary FAIL");
        if (allowDefaultKey && mifare.authenticateSectorWithKeyA(sector, KEY_DEFAULT)) {
            AppLog.d(TAG, "authenticateSector: sector=" + sector + " key=default OK");
            return true;
        }
        if (allowDefaultKey) {
            AppLog.w(TAG, "authenticateSector: sector=" + sector + " key=default FAIL");
        }
        return false;
    }

    private boolean isValidMifareKey(byte[] key) {
        return key != null && key.length == 6;
    }

    private void validateBlockSha(byte[] uidBytes, byte[] block, int blockIndex, String errorMessage) throws CashlessException {
        if (!isBlockShaValid(uidBytes, block, blockIndex)) {
            throw new CashlessException(errorMessage);
        }
    }

    /**
     * Recomputes the tail on a copy. Bytes 0 to 7 are the same in both, so the whole-block
     * comparison is really a check of bytes 8 to 15. The input block is left unchanged.
     */
    private boolean isBlockShaValid(byte[] uidBytes, byte[] block, int blockIndex) {
        byte[] copy = Arrays.copyOf(block, block.length);
        setShaBlock(uidBytes, copy, 8, blockIndex);
        return Arrays.equals(block, copy);
    }

    /**
     * Null blocks count as invalid, and block 2 must match the recomputed hash byte for byte.
     */
    private boolean validateCard(byte[] block0, byte[] block1, byte[] block2) {
        if (block0 == null || block1 == null || block2 == null) {
            return false;
        }
        byte[] expected = byteEncryptionArray(block0, block1);
        return Arrays.equals(block2, expected);
    }

    /**
     * Null counts as zero, but loadCardContext handles null before calling this.
     */
    private boolean isZeroBlock(byte[] block) {
        if (block == null) {
            return true;
        }
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trailer layout: key A in bytes 0 to 5, access bytes in 6 to 9, key B in 10 to 15. A trailer
     * that is not 16 bytes is replaced by a default one first.
     */
    private byte[] buildTrailerBlock(byte[] currentTrailer, byte[] keyA, byte[] keyB) {
        byte[] trailer = currentTrailer != null && currentTrailer.length == 16
                ? Arrays.copyOf(currentTrailer, 16)
                : buildDefaultTrailerBlock(KEY_DEFAULT, KEY_DEFAULT);
        putByteInArray(trailer, Arrays.copyOf(keyA, 6), 0);
        if (trailer.length >= 10) {
            putByteInArray(trailer, TRAILER_ACCESS_BYTES_DEFAULT, 6);
        }
        putByteInArray(trailer, Arrays.copyOf(keyB, 6), 10);
        return trailer;
    }

    /**
     * Builds a fresh 16-byte trailer in the same layout from the two given keys.
     */
    private byte[] buildDefaultTrailerBlock(byte[] keyA, byte[] keyB) {
        byte[] trailer = new byte[16];
        putByteInArray(trailer, Arrays.copyOf(keyA, 6), 0);
        putByteInArray(trailer, TRAILER_ACCESS_BYTES_DEFAULT, 6);
        putByteInArray(trailer, Arrays.copyOf(keyB, 6), 10);
        return trailer;
    }

    /**
     * Bytes 0 to 3 of block 4, little-endian.
     */
    private long getSyncroPos(byte[] block) {
        return byteToLong(cutByteArray(block, 4, 0));
    }

    // Increments the sync counter, wrapping back to a low value once it exceeds maxSyncroPos
    private void addSyncroPos(byte[] block, long maxSyncroPos) {
        long syncroPos = getSyncroPos(block);
        if (maxSyncroPos > 0 && syncroPos > maxSyncroPos) {
            syncroPos = 1;
        }
        putByteInArray(block, longToByteArray4(syncroPos + 1), 0);
    }

    /**
     * Bytes 4 to 7 of block 4.
     */
    private long readActualCurrencyCents(byte[] block) {
        return byteToLong(cutByteArray(block, 4, 4));
    }

    private void setActualCurrencyCents(byte[] block, long actualMoneyCents) {
        putByteInArray(block, longToByteArray4(actualMoneyCents), 4);
    }

    /**
     * The first counter is in bytes 0 to 3 and the second in bytes 4 to 7 of blocks 5 and 6.
     */
    private long getActualCounter(byte[] block, boolean firstCounter) {
        return byteToLong(cutByteArray(block, 4, firstCounter ? 0 : 4));
    }

    private void setActualCounter(byte[] block, boolean firstCounter, long actualCounter) {
        putByteInArray(block, longToByteArray4(actualCounter), firstCounter ? 0 : 4);
    }

    /**
     * Keeps the flags from the loaded card. A block 8 that loaded with a wrong hash has flags 0,
     * so rewriting it produces a valid block with flags 0.
     */
    private byte[] buildBlock8ForCharge(CardContext context, long actualFreeMoneyCents) {
        byte[] block8 = new byte[16];
        putByteInArray(block8, longToByteArray4(actualFreeMoneyCents), 0);
        block8[4] = (byte) (context.cardData.statusFlags & 0xFF);
        block8[5] = 0;
        block8[6] = 0;
        block8[7] = 0;
        setShaBlock(context.uidBytes, block8, 8, 8);
        return block8;
    }

    // Per-card key: byte-wise sum of base key and UID, repeating the shorter array
    private static byte[] generateNewKey(byte[] key, byte[] uid) {
        byte[] result = new byte[Math.max(key.length, uid.length)];
        for (int x = 0; x < result.length; x++) {
            result[x] = (byte) ((x < key.length ? key[x] : key[x - key.length]) + (x < uid.length ? uid[x] : uid[x - uid.length]));
        }
        return result;
    }

    /**
     * Builds two marker bytes, then the pairwise byte sums of both arrays, then two marker bytes.
     * It hashes this with SHA-256 and keeps the first size bytes. Two 16-byte blocks give a
     * 20-byte input and a 16-byte result.
     */
    private static byte[] byteEncryptionArray(byte[] arrayCabB0, byte[] arrayCabB1) {
        int size = Math.max(arrayCabB0.length, arrayCabB1.length);
        byte[] shaRecipe = new byte[size + 4];
        shaRecipe[0] = (byte) 0xCA;
        shaRecipe[1] = (byte) 0xFE;
        shaRecipe[shaRecipe.length - 2] = (byte) 0xCA;
        shaRecipe[shaRecipe.length - 1] = (byte) 0xFE;
        for (int x = 0; x < size; x++) {
            shaRecipe[x + 2] = (byte) ((x < arrayCabB0.length ? arrayCabB0[x] : arrayCabB0[x - arrayCabB0.length])
                    + (x < arrayCabB1.length ? arrayCabB1[x] : arrayCabB1[x - arrayCabB1.length]));
        }
        return Arrays.copyOf(sha256(shaRecipe), size);
    }

    // Fills the block from startPos on with a SHA-256 over its leading bytes, the block index and the UID
    private static void setShaBlock(byte[] uid, byte[] block, int startPos, long blockIndex) {
        byte[] data0 = cutByteArray(block, startPos, 0);
        byte[] extra = new byte[8];
        putByteInArray(extra, longToByteArray4(blockIndex), 0);
        putByteInArray(extra, Arrays.copyOf(uid, 4), 4);
        byte[] sha = byteArraySha(data0, extra);
        putByteInArray(block, Arrays.copyOf(sha, 16 - startPos), startPos);
    }

    /**
     * Input layout: marker bytes, cabB, the extra bytes, then marker bytes. Eight data bytes and
     * eight extra bytes make a 20-byte input.
     */
    private static byte[] byteArraySha(byte[] cabB, byte[] extraPinsArray) {
        byte[] shaRecipe = new byte[cabB.length + 4 + (extraPinsArray == null ? 0 : extraPinsArray.length)];
        byte[] limitB = new byte[]{(byte) 0xCA, (byte) 0xFE};
        putByteInArray(shaRecipe, limitB, 0);
        putByteInArray(shaRecipe, cabB, 2);
        if (extraPinsArray != null) {
            putByteInArray(shaRecipe, extraPinsArray, shaRecipe.length - 2 - extraPinsArray.length);
        }
        putByteInArray(shaRecipe, limitB, shaRecipe.length - 2);
        return sha256(shaRecipe);
    }

    /**
     * Note the argument order: size first, then start position. Positions outside the source, or a
     * null source, leave zeros in the result.
     */
    private static byte[] cutByteArray(byte[] cabB, int size, int position) {
        byte[] cut = new byte[size];
        if (cabB == null) return cut;
        for (int x = 0; x < size; x++) {
            int idx = x + position;
            if (idx >= 0 && idx < cabB.length) {
                cut[x] = cabB[idx];
            }
        }
        return cut;
    }

    /**
     * Copies only the indexes that fall inside the destination and silently drops the rest. Null
     * arguments do nothing.
     */
    private static void putByteInArray(byte[] destination, byte[] source, int startPos) {
        if (destination == null || source == null) return;
        for (int i = 0; i < source.length; i++) {
            int idx = startPos + i;
            if (idx >= 0 && idx < destination.length) {
                destination[idx] = source[i];
            }
        }
    }

    /**
     * Little-endian and unsigned. For example, the bytes 10 27 00 00 give 0x2710 = 10000.
     */
    private static long byteToLong(byte[] cab) {
        if (cab == null) return 0;
        long value = 0;
        for (int i = 0; i < cab.length; i++) {
            value += ((long) cab[i] & 0xffL) << (8 * i);
        }
        return value;
    }

    /**
     * Keeps only the low 32 bits, least significant byte first. For example, 10000 gives 10 27 00
     * 00, matching byteToLong.
     */
    private static byte[] longToByteArray4(long val) {
        return new byte[]{
                (byte) (val & 0x00ffL),
                (byte) ((val >> 8) & 0x00ffL),
                (byte) ((val >> 16) & 0x00ffL),
                (byte) ((val >> 24) & 0x00ffL)
        };
    }

    /**
     * Gets a new MessageDigest on each call, so no digest state is shared between calls.
     */
    private static byte[] sha256(byte[] cabB) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.reset();
            return sha.digest(cabB);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 no disponible", e);
        }
    }

    /**
     * Two uppercase hex digits per byte. A null array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] cabB) {
        if (cabB == null) return "";
        StringBuilder sb = new StringBuilder(cabB.length * 2);
        for (byte b : cabB) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Any close failure is ignored, so the finally blocks never replace the exception already
     * being thrown.
     */
    private static void closeQuietly(MifareClassic mifare) {
        if (mifare != null) {
            try {
                mifare.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Null blocks, such as an unreadable block 8, are logged as warnings and other blocks as hex.
     */
    private void logBlock(String label, byte[] data) {
        if (data == null) {
            AppLog.w(TAG, label + "=null");
        } else {
            AppLog.d(TAG, label + "=" + byteArrayToHexString(data));
        }
    }
}
