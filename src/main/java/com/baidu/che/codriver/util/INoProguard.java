package com.baidu.che.codriver.util;

/**
 * Marks the classes that obfuscation must keep.
 */
public interface INoProguard {
}
