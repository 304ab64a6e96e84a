package com.ldtteam.blockui;

public class Pane {
}
