/*
 * Copies a texture buffer's size, type, texture, matrix and converters into a new buffer whose
 * release callback does nothing.
 */
package org.webrtc;

public class TextureBufferImplV2 extends TextureBufferImpl {

    /**
     * 以给定{@link TextureBufferImpl}的参数创建新的纹理缓冲区，
     * 其释放回调不做任何操作。
     * @param impl 旧的实现对象
     */
    public TextureBufferImplV2(TextureBufferImpl impl) {
        // Releasing this copy only runs the empty callback; the source buffer's release action is
        // not passed on.
        super(impl.getWidth(), impl.getHeight(), impl.getType(), impl.getTextureId(),
                impl.getTransformMatrix(), impl.getToI420Handler(), impl.getYuvConverter(), new Runnable() {
                    @Override
                    public void run() {

                    }
                });

    }
}
