package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
