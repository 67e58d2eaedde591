package qin.utils;

import android.os.Build;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

import qin.reflex.ReflexConstructor;
import qin.reflex.ReflexField;
import qin.reflex.ReflexMethod;
import util.Utils;

public class MemoryFileUtil {
    public static final String MEMORY_NAME = "Shared_Memory";
    public static final int VERSION = 1;
    /**
     * Header size of the version 1 layout written by createArray; payload starts at this offset.
     */
    public static final int HEADER_LENGTH_VER1 = 8;

    /**
     * 为读取者提供标记
     */
    public static final int CAN_WRITE = 0x0;
    public static final int CAN_READ = 0x1;

    private static final int PROT_READ = 0x1; /* page can be read */
    private static final int PROT_WRITE = 0x2; /* page can be written */

    public static final int OPEN_READONLY = 0x1;
    public static final int OPEN_READWRITE = 0x3;

    /**
     * 创建一个共享内存区
     *
     * @param bufferSize size
     * @return MemoryFile
     */
    public static MemoryFile createMemory(int bufferSize) {
        return createMemory(MEMORY_NAME, bufferSize);
    }

    public static MemoryFile createMemory(String name, int bufferSize) {
        MemoryFile memory = null;
        try {
            memory = new MemoryFile(name, bufferSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memory;
    }

    /**
     * 通过ParcelFileDescriptor 获取文件序列化
     *
     * @param pfd
     * @param length
     * @param mode
     * @return
     */
    public static MemoryFile openMemoryFile(ParcelFileDescriptor pfd, int length, int mode) {
        MemoryFile mf = null;
        if (pfd != null && (mode == OPEN_READONLY || mode == OPEN_READWRITE)) {
            FileDescriptor fd = pfd.getFileDescriptor();
            // Up to API level O the mapping is injected into MemoryFile's internal fields; later
            // levels map through android.os.SharedMemory. A null pfd or any mode other than the
            // two OPEN_ constants returns null.
            mf = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O ?
                    openMemoryFileV27(fd, length, mode)
                    : openMemoryFileV28(fd, mode);
        }
        return mf;
    }

    public static MemoryFile openMemoryFile(String name, ParcelFileDescriptor pfd,
                                            int length, int mode) {
        MemoryFile mf = null;
        if (pfd != null && (mode == OPEN_READONLY || mode == OPEN_READWRITE)) {
            FileDescriptor fd = pfd.getFileDescriptor();
            mf = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O ?
                    openMemoryFileV27(name, fd, length, mode)
                    : openMemoryFileV28(name, fd, mode);
        }
        return mf;
    }

    /**
     * Cast、Java 反射代码
     *
     * @param fd
     * @param length
     * @param mode
     * @return
     */
    private static MemoryFile openMemoryFileV27(String name, FileDescriptor fd, int length, int mode) {
        MemoryFile mf;
        Log.e("test", "=================>>  openMemoryFileV27 filename : " + name);
        mf = null;
        try {
            // A one-byte MemoryFile is created and closed only to obtain an instance, whose fd,
            // length and address are then overwritten with the caller's mapping.
            mf = new MemoryFile(name, 1);
            mf.close();
            ReflexField<FileDescriptor> fdField =
                    new ReflexField<>(mf.getClass(),
                            "mFD");
            fdField.setField(mf, fd);

            ReflexField<Integer> lengthField =
                    new ReflexField<>(mf.getClass(),
                            "mLength");
            lengthField.setField(mf, length);

            ReflexMethod nativeMapField =
                    new ReflexMethod("native_mmap");
            Long address = nativeMapField.target(mf)
                    .params(fd, length, mode).call();

            ReflexField<Long> addressField =
                    new ReflexField<>(mf.getClass(),
                            "mAddress");
            addressField.setField(mf, address);
        } catch (Exception e) {
            e.printStackTrace();
            mf = null;
        }
        return mf;
    }

    private static MemoryFile openMemoryFileV27(FileDescriptor fd, int length, int mode) {
        return openMemoryFileV27(MEMORY_NAME, fd, length, mode);
    }

    /**
     * 通过反射 android.os.SharedMemory 映射共享内存
     *
     * @param fd
     * @param mode
     * @return
     */
    private static MemoryFile openMemoryFileV28(String name, FileDescriptor fd, int mode) {
        Log.e("test", "=================>>  openMemoryFileV27 filename : " + name);
        MemoryFile mf = null;
        try {
            mf = new MemoryFile(name, 1);
            mf.close();
            Class<?> sharedMemory = Class.forName("android.os.SharedMemory");
            ReflexConstructor sharedMemoryConstructor
                    = new ReflexConstructor(sharedMemory);
            Object sharedMemoryObj = sharedMemoryConstructor.params(fd).newInstance();
            ByteBuffer map;
            // OPEN_READONLY and PROT_READ are both 0x1, so OPEN_READONLY maps read-only and
            // OPEN_READWRITE falls through to a read-write mapping.
            if (mode == PROT_READ) {
                ReflexMethod mapReadOnly =
                        new ReflexMethod("mapReadOnly");
                map = mapReadOnly.target(sharedMemoryObj).call();
            } else {
                ReflexMethod mapReadWrite =
                        new ReflexMethod("mapReadWrite");
                map = mapReadWrite.target(sharedMemoryObj).call();
            }
            ReflexField<Object> sharedMemoryField =
                    new ReflexField<>(mf.getClass(),
                            "mSharedMemory");
            sharedMemoryField.setField(mf, sharedMemoryObj);


            ReflexField<ByteBuffer> mappingField =
                    new ReflexField<>(mf.getClass(),
                            "mMapping");
            mappingField.setField(mf, map);
        } catch (Exception e) {
            e.printStackTrace();
            mf = null;
        }
        return mf;
    }

    private static MemoryFile openMemoryFileV28(FileDescriptor fd, int mode) {
        return openMemoryFileV28(MEMORY_NAME, fd, mode);
    }

    /**
     * 获取内存文件的 FileDescriptor
     *
     * @param memoryFile
     * @return
     */
    public static FileDescriptor getFileDescriptor(MemoryFile memoryFile) {
        if (memoryFile == null)
            return null;
        ReflexMethod fdMethod =
                new ReflexMethod("getFileDescriptor");
        return fdMethod.target(memoryFile).call();
    }

    /**
     * 显示构造 ParcelFileDescriptor  的对象
     *
     * @param memoryFile
     * @return
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(MemoryFile memoryFile) {
        ParcelFileDescriptor pfd;
        if (memoryFile == null)
            pfd = null;
        else {
            FileDescriptor fd = getFileDescriptor(memoryFile);
            ReflexConstructor constructor =
                    new ReflexConstructor(ParcelFileDescriptor.class);
            // Wraps the memory file's descriptor through ParcelFileDescriptor's FileDescriptor
            // constructor so it can be sent to another process.
            pfd = constructor.params(fd).newInstance();
        }
        return pfd;
    }

    /**
     * 写入数据，写入失败返回null
     *
     * @param app      app标识，以便于读取端做区分
     * @param contents 有效消息数据
     * @return 写入数据的共享内存区，由调用者交给读取端并关闭；null 写入失败
     */
    public static MemoryFile writeData(int app, byte[] contents) {
        if (contents == null) {
            return null;
        }
        // Room for the 8-byte header plus payload. A null from createMemory makes the call below
        // return false, and a region whose write failed is closed.
        int size = contents.length + HEADER_LENGTH_VER1;
        MemoryFile memoryFile = createMemory(size);
        if (writeData(memoryFile, app, contents)) {
            return memoryFile;
        }
        if (memoryFile != null) {
            memoryFile.close();
        }
        return null;
    }

    /**
     * 写入数据，写入失败返回false
     *
     * @param file     share file
     * @param app      app标识，以便于读取端做区分
     * @param contents 有效消息数据
     * @return false 写入失败
     */
    public static boolean writeData(MemoryFile file, int app, byte[] contents) {
        boolean r = true;
        // Empty payloads are rejected, so writeData(int, byte[]) with an empty array returns null.
        if (contents == null || contents.length == 0
                || file == null) {
            r = false;
        } else {
            // Header and payload are built in one array so they go out in a single write at offset
            // 0, with the flag already set to CAN_READ.
            byte[] pack = createArray(VERSION, app, CAN_READ, contents.length);
            System.arraycopy(contents, 0, pack, HEADER_LENGTH_VER1, contents.length);
            try {
                file.writeBytes(pack, 0, 0, pack.length);
            } catch (Exception e) {
                e.printStackTrace();
                r = false;
            }
        }
        return r;
    }

    /**
     * @param version
     * @param app             app 标识
     * @param readWriteFlag   是否可读
     * @param contentLength
     * @return
     */
    public static byte[] createArray(int version, int app, int readWriteFlag, int contentLength) {
        // Layout: bytes 0-1 version big-endian, byte 2 app low byte, byte 3 read/write flag, bytes
        // 4-7 content length big-endian, payload from byte 8. Version 1, flag CAN_READ and length
        // 300 give 00 01 app 01 00 00 01 2C.
        byte[] pack = new byte[contentLength + HEADER_LENGTH_VER1];
        pack[0] = (byte) Utils.byteIndex(version, 1);
        pack[1] = (byte) Utils.byteIndex(version, 0);
        pack[2] = (byte) (app & 0xff);
        pack[3] = (byte) (readWriteFlag & 0xff);
        pack[4] = (byte) Utils.byteIndex(contentLength, 3);
        pack[5] = (byte) Utils.byteIndex(contentLength, 2);
        pack[6] = (byte) Utils.byteIndex(contentLength, 1);
        pack[7] = (byte) Utils.byteIndex(contentLength, 0);
        return pack;
    }

    public static int appFlag(byte[] memoryData) {
        if (memoryData == null || memoryData.length == 0) {
            // -1 marks missing data, since a valid app flag is 0 to 255.
            return -1;
        }
        return memoryData[2] & 0xff;
    }

    public static boolean isCanRead(byte[] memoryData) {
        if (memoryData == null || memoryData.length == 0) {
            return false;
        }
        return (memoryData[3] & 0xff) == CAN_READ;
    }

    public static boolean isCanWrite(byte[] memoryData) {
        if (memoryData == null || memoryData.length == 0) {
            return false;
        }
        return (memoryData[3] & 0xff) == CAN_WRITE;
    }

}
