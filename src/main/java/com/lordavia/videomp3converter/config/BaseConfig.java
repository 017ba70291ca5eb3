/*
 * Empty abstract base class that ConfigManager extends; it declares no members.
 */
package com.lordavia.videomp3converter.config;

public abstract class BaseConfig {
}
