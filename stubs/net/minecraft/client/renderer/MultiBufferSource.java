// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; nothing is drawn, vertices are counted (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * The buffers of one frame. Each render type's vertices are counted as they arrive; endBatch "draws"
     * them, adding the counts to the totals and emptying the pending ones.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingConsumer> pending = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        /**
         * The game draws the previous shared type when another is asked for; here every type stays
         * pending until endBatch.
         */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, t -> new CountingConsumer());
        }

        public void endBatch() {
            pending.forEach((type, consumer) -> drawn.merge(type, consumer.vertices, Integer::sum));
            pending.clear();
        }

        public void endBatch(RenderType renderType) {
            CountingConsumer consumer = pending.remove(renderType);
            if (consumer != null) {
                drawn.merge(renderType, consumer.vertices, Integer::sum);
            }
        }

        public void endLastBatch() {
            endBatch();
        }

        /** Host plumbing: vertices drawn so far, by render type. */
        public Map<RenderType, Integer> drawnVertices() {
            return Map.copyOf(drawn);
        }
    }

    /** Takes vertices and their attributes and only counts the vertices. */
    final class CountingConsumer implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public int vertices() {
            return vertices;
        }
    }
}
