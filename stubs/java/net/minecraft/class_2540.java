/* Stand-in for Minecraft 1.20.4's net.minecraft.network.PacketByteBuf (intermediary class_2540): a Netty heap buffer with the game's encodings. */
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

import org.jetbrains.annotations.Nullable;

public class class_2540 extends UnpooledHeapByteBuf {
    /** A buffer holding a copy of the readable bytes of the given one, with its maximum capacity. */
    public class_2540(ByteBuf source) {
        // The bytes are copied here, so reads and writes never reach the source buffer, whereas
        // the game's buffer wraps its parent and shares its bytes and indices.
        super(UnpooledByteBufAllocator.DEFAULT, Math.min(Math.max(source.readableBytes(), 256), source.maxCapacity()), source.maxCapacity());
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public class_2540 method_10791(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long method_10792() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public class_2540 method_10814(String string) {
        return method_10788(string, 32767);
    }

    /** Writes the UTF-8 length as a VarInt, then the bytes; at most maxLength characters. */
    public class_2540 method_10788(String string, int maxLength) {
        // A string that is too long throws IllegalArgumentException here, whereas the game throws
        // Netty's EncoderException.
        if (string.length() > maxLength) throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        // Bad lengths throw IllegalStateException here, whereas the game throws Netty's
        // DecoderException.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        String string = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (string.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        return string;
    }

    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    public class_2960 method_10810() {
        return new class_2960(method_10800(32767));
    }

    public class_2540 method_10807(class_2338 pos) {
        writeLong(pos.method_10063());
        return this;
    }

    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    public class_2540 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10817(Enum<?> value) {
        return method_10804(value.ordinal());
    }

    public <T extends Enum<T>> T method_10818(Class<T> enumClass) {
        return enumClass.getEnumConstants()[method_10816()];
    }

    /** Writes the type id and the payload without a name; null is written as an end tag. */
    public class_2540 method_10794(@Nullable class_2520 nbt) {
        class_2520 element = nbt == null ? class_2491.field_21033 : nbt;
        try (ByteBufOutputStream output = new ByteBufOutputStream(this)) {
            output.writeByte(element.method_10711());
            element.method_10713(output);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Nullable
    public class_2520 method_30616(class_2505 tracker) {
        try (ByteBufInputStream input = new ByteBufInputStream(this)) {
            byte type = input.readByte();
            return type == 0 ? null : class_2507.readPayload(input, type, tracker);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public class_2487 method_10798() {
        class_2520 element = method_30616(class_2505.method_53899(2097152L));
        if (element != null && !(element instanceof class_2487)) throw new IllegalStateException("Not a compound tag: " + element);
        return (class_2487) element;
    }

    /** An empty stack is false; otherwise true, the item's raw id, the count as a byte and the NBT. */
    public class_2540 method_10793(class_1799 stack) {
        if (stack.method_7960()) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            method_10804(class_7923.field_41178.method_10206(stack.method_7909()));
            writeByte(stack.method_7947());
            // NBT is written for every item here, whereas the game sends it only for damageable
            // items or items whose NBT is synced, and an end tag otherwise.
            method_10794(stack.method_7969());
        }
        return this;
    }

    public class_1799 method_10819() {
        if (!readBoolean()) return class_1799.field_8037;
        class_1799 stack = new class_1799(class_7923.field_41178.method_10200(method_10816()), readByte());
        stack.method_7980(method_10798());
        return stack;
    }

    public class_2540 method_10805(class_2561 text) {
        // A text that is not a class_5250 goes out as a literal of its getString value, whereas
        // the game encodes any text whole.
        return method_10794((text instanceof class_5250 mutable ? mutable : class_2561.method_43470(text.getString())).toNbt());
    }

    public class_2561 method_10808() {
        class_2520 nbt = method_30616(class_2505.method_53899(Long.MAX_VALUE));
        if (!(nbt instanceof class_2487 compound)) throw new IllegalStateException("Not a text: " + nbt);
        return class_5250.fromNbt(compound);
    }
}
