// Stand-in for Minecraft 1.20.1's MatrixStack (class_4587), reduced to 2D: each entry is a scale
// and a translation. Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public final class class_4587 {
    private final Deque<double[]> stack = new ArrayDeque<>();

    class_4587() {
        stack.push(new double[] {1, 1, 0, 0});
    }

    public void method_22903() {
        stack.push(stack.peek().clone());
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        method_22904(x, y, z);
    }

    public void method_22904(double x, double y, double z) {
        double[] top = stack.peek();
        top[2] += top[0] * x;
        top[3] += top[1] * y;
    }

    public void method_22905(float x, float y, float z) {
        double[] top = stack.peek();
        top[0] *= x;
        top[1] *= y;
    }

    double screenX(double x) {
        return stack.peek()[0] * x + stack.peek()[2];
    }

    double screenY(double y) {
        return stack.peek()[1] * y + stack.peek()[3];
    }
}
