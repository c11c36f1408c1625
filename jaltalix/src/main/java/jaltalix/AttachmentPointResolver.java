package jaltalix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * Finds attachment points on the posed skeleton: each request names bones, the first one the
 * skeleton has (exact name, then ignoring case) gives the point, read from the bone buffer the
 * skeleton handle points at (16 floats per bone, a column-major model-space matrix) plus the
 * request's offset. Bone buffers are known by the names registered with them.
 */
public final class AttachmentPointResolver {
    /** Floats per bone in a bone buffer. */
    public static final int BONE_FLOATS = 16;
    /**
     * Keyed by bone-buffer address and shared by all resolvers; names are copied on registration,
     * so later changes to the caller's list are not seen.
     */
    private static final Map<Long, List<String>> SKELETONS = new ConcurrentHashMap<>();

    /**
     * Long.MIN_VALUE means no frame selected yet, so the next update with any other frame clears
     * the cache.
     */
    private long frame = Long.MIN_VALUE;
    private long pmxPtr;
    private long bonesPtr;
    private String modelPath = "";
    private final Map<String, float[]> resolved = new HashMap<>();

    /** Makes a bone buffer resolvable: its address and the names of its bones in buffer order. */
    public static void registerSkeleton(long bonesPtr, List<String> boneNames) {
        SKELETONS.put(bonesPtr, List.copyOf(boneNames));
    }

    public static void unregisterSkeleton(long bonesPtr) {
        SKELETONS.remove(bonesPtr);
    }

    /** Selects the skeleton for the frame; a new frame, model or skeleton drops the points found before. */
    public void update(long frame, long pmxPtr, long bonesPtr, long morphsPtr, String modelPath) {
        // modelPath must not be null here.
        if (frame != this.frame || pmxPtr != this.pmxPtr || bonesPtr != this.bonesPtr || !modelPath.equals(this.modelPath)) {
            resolved.clear();
        }
        this.frame = frame;
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        this.modelPath = modelPath;
    }

    /** Positions by request key on the skeleton given to update; unresolvable requests are left out. */
    public Map<String, float[]> resolve(Iterable<AttachmentRequest> requests) {
        Map<String, float[]> out = new HashMap<>();
        for (AttachmentRequest request : requests) {
            if (request == null) {
                continue;
            }
            // Cached by request key alone: a later request with the same key before the next clear
            // gets the first position, whatever bones it names.
            float[] position = resolved.get(request.key);
            if (position == null) {
                ResolvedAttachment attachment = resolveOne(bonesPtr, request);
                if (attachment == null) {
                    continue;
                }
                position = attachment.position();
                resolved.put(request.key, position);
            }
            // Copies go out so callers cannot alter cached positions.
            out.put(request.key, position.clone());
        }
        return out;
    }

    /** Resolves the requests (AttachmentRequest elements) on the given skeleton. */
    public List<ResolvedAttachment> resolve(long pmxPtr, long bonesPtr, String modelKey, List<?> requests) {
        List<ResolvedAttachment> out = new ArrayList<>();
        // This path neither reads nor fills the cache; a zero pointer gives an empty list.
        if (pmxPtr == 0L || bonesPtr == 0L) {
            return out;
        }
        for (Object request : requests) {
            ResolvedAttachment attachment = request instanceof AttachmentRequest r ? resolveOne(bonesPtr, r) : null;
            if (attachment != null) {
                out.add(attachment);
            }
        }
        return out;
    }

    public void reset() {
        frame = Long.MIN_VALUE;
        pmxPtr = 0L;
        bonesPtr = 0L;
        modelPath = "";
        resolved.clear();
    }

    private static ResolvedAttachment resolveOne(long bonesPtr, AttachmentRequest request) {
        List<String> names = SKELETONS.get(bonesPtr);
        if (names == null) {
            return null;
        }
        int bone = -1;
        // Request order beats match kind: a case-insensitive hit on the first name wins over an
        // exact hit on a later one.
        for (String wanted : request.bones) {
            bone = names.indexOf(wanted);
            for (int i = 0; bone < 0 && i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(wanted)) {
                    bone = i;
                }
            }
            if (bone >= 0) {
                break;
            }
        }
        if (bone < 0) {
            return null;
        }
        // The offset is in the bone's frame: the bone's matrix carries it to model space.
        Matrix4f matrix = new Matrix4f().set(MemoryUtil.memFloatBuffer(bonesPtr + (long) bone * BONE_FLOATS * Float.BYTES, BONE_FLOATS));
        Vector3f point = matrix.transformPosition(new Vector3f(request.offset[0], request.offset[1], request.offset[2]));
        return new ResolvedAttachment(request.key, point.x, point.y, point.z);
    }
}
