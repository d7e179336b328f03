package com.unity3d.player;

/**
 * Stand-in for the Unity engine, which is not part of this program: it prints each message sent
 * to a Unity GameObject, so a run shows what reached "Unity".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unlike Unity, this stub delivers nothing, so no GameObject method runs.
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
