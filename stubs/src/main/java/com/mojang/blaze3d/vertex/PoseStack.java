// Stand-in for Mojang's PoseStack (com.mojang.blaze3d.vertex); translation only, written from the mod's and GuiGraphics' callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[3]);
    }

    public void m_85836_() {
        stack.push(stack.peek().clone());
    }

    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("PoseStack underflow");
        }
        stack.pop();
    }

    public void m_252880_(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    // Host: current translation, used by GuiGraphics (and BlockUI scissors) to map local to screen coordinates.
    public float translateX() {
        return stack.peek()[0];
    }

    public float translateY() {
        return stack.peek()[1];
    }

    public boolean isClear() {
        return stack.size() == 1;
    }
}
