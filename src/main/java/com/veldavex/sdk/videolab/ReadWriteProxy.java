package com.veldavex.sdk.videolab;

public interface ReadWriteProxy
{
    String read(String key); // "" for a key never written

    void write(String key, String value);
}
