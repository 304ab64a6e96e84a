package com.ldtteam.blockui;

public class BOGuiGraphics {
}
