package com.mojang.logging;

public class LogUtils {
}
