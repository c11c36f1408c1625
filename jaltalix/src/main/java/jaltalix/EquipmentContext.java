package jaltalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zalbetro.ngengine.graph.FrameContext;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The equipment state a model keeps between frames (the item state of its renderer): its
 * attachment requests per model, the resolver that places them on the skeleton and the item
 * meshes its previews cache. The static side decides where held, back and chest items go and
 * submits them to the host's item renderer, and keeps which equipment files each model has
 * attached (persisted in config/jaltalix/equipment_attachments.json).
 *
 * <p>An equipment file is JSON: {@code {"slot": "mainhand|offhand|back|chest", "bone": "name",
 * "offset": [x, y, z], "hide": false}}. It moves that slot's point to the bone (plus offset), or
 * with hide keeps the vanilla item of the slot from being drawn.
 */
public final class EquipmentContext {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String ATTACHMENTS_FILE = "equipment_attachments.json";
    /** Item ids (after the namespace) that count as weapons, matched as words of the id. */
    private static final List<String> WEAPON_WORDS = List.of("sword", "axe", "trident", "bow", "crossbow", "mace", "spear");
    private static final List<String> TWO_HANDED_WORDS = List.of("bow", "crossbow", "trident");
    /**
     * Loaded on first use and reached only from synchronized static methods, which is what guards
     * the lazy load and its mutation.
     */
    private static Map<String, List<String>> attached;
    private static final Map<String, List<AttachmentRequest>> DESCRIPTORS = new HashMap<>();
    /**
     * Bumped on every attach. Each instance compares it with entriesVersion to drop its cached
     * requests.
     */
    private static int attachmentsVersion;

    public final AttachmentPointResolver attachmentResolver = new AttachmentPointResolver();
    /** Attachment requests by model key, made once per model (and again after an attachment). */
    public final Map<String, List<AttachmentRequest>> entries = new HashMap<>();
    public final MeshCache meshCache = new MeshCache();
    /**
     * Starting at -1 makes the first call always take the clearing branch.
     */
    private int entriesVersion = -1;

    /**
     * The item meshes a model's previews keep. Items are drawn by the host's item renderer, which
     * owns its meshes, so a model keeps none and releasing it frees nothing.
     */
    public static final class MeshCache {
        public void release() {
        }
    }

    /** One hand of the entity: which arm, what it holds and how that item is used. */
    public static final class HandItem {
        public final HumanoidArm arm;
        public final ItemStack item;
        public final Item itemState;
        public final boolean twoHanded;
        public final String useAnimation;
        public final LivingEntity entity;

        public HandItem(HumanoidArm arm, ItemStack item, Item itemState, boolean twoHanded, String useAnimation, LivingEntity entity) {
            this.arm = arm;
            // A null item becomes EMPTY, so isEmpty checks elsewhere need no null test.
            this.item = item != null ? item : ItemStack.EMPTY;
            this.itemState = itemState;
            this.twoHanded = twoHanded;
            this.useAnimation = useAnimation;
            this.entity = entity;
        }

        public static HandItem of(HumanoidArm arm, AvatarRenderState state, LivingEntity entity) {
            ItemStack stack = arm == HumanoidArm.RIGHT ? state.rightHandItem : state.leftHandItem;
            stack = stack != null ? stack : ItemStack.EMPTY;
            return new HandItem(arm, stack, stack.getItem(), hasWord(stack, TWO_HANDED_WORDS), useAnimationOf(stack), entity);
        }
    }

    /** The vanilla points with the model's attached equipment moving or hiding them. */
    public List<AttachmentRequest> getAttachmentRequests(String modelKey) {
        // An attachment to any model clears the cached requests for every model in every instance.
        if (entriesVersion != attachmentsVersion) {
            entries.clear();
            entriesVersion = attachmentsVersion;
        }
        // entries is keyed by modelKey as given, while descriptorsFor normalizes it. Two spellings
        // of one path therefore share descriptors but cache separate request lists.
        return entries.computeIfAbsent(modelKey, key -> {
            Map<String, AttachmentRequest> byKey = new LinkedHashMap<>();
            // The vanilla points go in first. A descriptor with the same key replaces one in
            // place, keeping its position; a new key is appended.
            for (AttachmentRequest request : AttachmentRequest.VANILLA) {
                byKey.put(request.key, request);
            }
            for (AttachmentRequest descriptor : descriptorsFor(key)) {
                // Hidden and boneless descriptors leave the vanilla point as it is. Hiding is
                // applied by shouldRenderHand instead.
                if (!descriptor.hidden && !descriptor.bones.isEmpty()) {
                    byKey.put(descriptor.key, descriptor);
                }
            }
            return List.copyOf(byKey.values());
        });
    }

    /** Attaches an equipment file to a model and saves the attachment list. */
    public static synchronized void attachEquipment(String modelPath, String equipmentFilePath) {
        // For example, "models/../a.pmx" becomes the absolute path of a.pmx under the working
        // directory.
        modelPath = key(modelPath);
        List<String> files = attachedFiles().computeIfAbsent(modelPath, key -> new ArrayList<>());
        // The equipment path is compared exactly as given, so one file spelled two ways is
        // attached twice.
        if (!files.contains(equipmentFilePath)) {
            files.add(equipmentFilePath);
        }
        // Only this model's descriptors are re-read; the version bump clears the per-instance
        // request caches.
        DESCRIPTORS.remove(modelPath);
        attachmentsVersion++;
        Path file = attachmentsFile();
        try {
            Files.createDirectories(file.getParent());
            // The whole map is rewritten. If the write fails, the attachment still holds in memory
            // until restart.
            Files.writeString(file, GSON.toJson(attached), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to save equipment attachments " + file + ": " + e.getMessage());
        }
    }

    /** The equipment files attached to a model, in the order they were attached. */
    public static synchronized List<String> getAttachedEquipment(String modelPath) {
        // A copy, so callers cannot add to the stored list.
        return List.copyOf(attachedFiles().getOrDefault(key(modelPath), List.of()));
    }

    /** The descriptors read from the equipment files attached to a model; unreadable files are skipped. */
    public static synchronized List<AttachmentRequest> descriptorsFor(String modelPath) {
        // A blank path returns at once and is not cached.
        if (modelPath == null || modelPath.isBlank()) {
            return List.of();
        }
        return DESCRIPTORS.computeIfAbsent(key(modelPath), key -> {
            List<AttachmentRequest> out = new ArrayList<>();
            for (String equipment : attachedFiles().getOrDefault(key, List.of())) {
                // A relative equipment path resolves against the working directory.
                try (Reader reader = Files.newBufferedReader(Path.of(equipment), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // A file without a slot goes to the back. Without a bone its request has no
                    // bones, so only its hide flag has any effect.
                    String slot = json.has("slot") ? json.get("slot").getAsString() : "back";
                    List<String> bones = json.has("bone") ? List.of(json.get("bone").getAsString()) : List.of();
                    float[] offset = json.has("offset") ? GSON.fromJson(json.get("offset"), float[].class) : null;
                    boolean hide = json.has("hide") && json.get("hide").getAsBoolean();
                    out.add(new AttachmentRequest(AttachmentRequest.keyForSlot(slot), slot, bones, offset, hide));
                } catch (Exception e) {
                    System.err.println("[JaltaLix] Skipping equipment file " + equipment + ": " + e.getMessage());
                }
            }
            return List.copyOf(out);
        });
    }

    /** Models are known by their absolute, normalized path. */
    private static String key(String modelPath) {
        return Path.of(modelPath).toAbsolutePath().normalize().toString();
    }

    private static Map<String, List<String>> attachedFiles() {
        if (attached == null) {
            attached = new LinkedHashMap<>();
            Path file = attachmentsFile();
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    Map<String, List<String>> read = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, List<String>>>() { }.getType());
                    if (read != null) {
                        // Lists are copied into ArrayLists because attachEquipment appends to
                        // them.
                        read.forEach((model, files) -> attached.put(model, new ArrayList<>(files)));
                    }
                } catch (Exception e) {
                    // After a failed read, the map keeps whatever was added before the failure and
                    // is not read again. The next attachEquipment writes that map over the file.
                    System.err.println("[JaltaLix] Failed to read equipment attachments " + file + ": " + e.getMessage());
                }
            }
        }
        return attached;
    }

    private static Path attachmentsFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("jaltalix").resolve(ATTACHMENTS_FILE);
    }

    /** The model path the pipeline published, else the fallback, else "". */
    public static String resolveModelKey(FrameContext frameContext, String fallback) {
        Object key = frameContext != null ? frameContext.get("equipmentAttachmentBaseModelPath") : null;
        if (key instanceof String path && !path.isBlank()) {
            return path;
        }
        return fallback != null ? fallback : "";
    }

    /** A GUI entity preview draws at once into the shared buffer; the world submits to the collector. */
    public static boolean needsImmediateBuffer(AvatarRenderState state) {
        // The state is not consulted; only whether a GUI preview is active decides this.
        return CsmGuiEntityRenderContext.isActive();
    }

    /** The AttachmentRequest elements of a descriptor value; anything else gives an empty list. */
    public static List<AttachmentRequest> toDescriptorList(Object value) {
        List<AttachmentRequest> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof AttachmentRequest descriptor) {
                    out.add(descriptor);
                }
            }
        }
        return out;
    }

    public static HumanoidArm getMainArm(AvatarRenderState state) {
        return state.mainArm != null ? state.mainArm : HumanoidArm.RIGHT;
    }

    /** How the main-hand item is used: block (shield), bow, spear (trident), eat (food) or none. */
    public static String getUseAnimation(AvatarRenderState state) {
        return useAnimationOf(getMainArm(state) == HumanoidArm.RIGHT ? state.rightHandItem : state.leftHandItem);
    }

    /** Blocking, drawing a bow or aiming a trident is a fighting stance: weapons stay in hand. */
    public static boolean isActiveUse(String useAnimation) {
        return "block".equals(useAnimation) || "bow".equals(useAnimation) || "spear".equals(useAnimation);
    }

    /** A two-handed item in the left hand with the right hand free is held in the right hand. */
    public static boolean isLeftItemHeldRight(AvatarRenderState state) {
        // For example, a bow in the left hand with an empty right hand counts as held in the
        // right.
        return (state.rightHandItem == null || state.rightHandItem.isEmpty()) && hasWord(state.leftHandItem, TWO_HANDED_WORDS);
    }

    /** The local player when the state is theirs (the only entity the mod draws), else null. */
    public static LivingEntity getEntity(AvatarRenderState state) {
        Minecraft minecraft = Minecraft.getInstance();
        // Compared by entity id, so any other avatar state gives null and its items are placed
        // with zero yaw.
        return minecraft.player != null && minecraft.player.getId() == state.id ? minecraft.player : null;
    }

    public static void applyTilt(PoseStack poseStack, Quaternionf tilt) {
        poseStack.mulPose(tilt);
    }

    /** A hand is drawn when it holds something and no attached descriptor hides its slot. */
    public static boolean shouldRenderHand(HandItem hand, List<?> descriptors) {
        if (hand == null || hand.item.isEmpty()) {
            return false;
        }
        String key = hand.arm == HumanoidArm.RIGHT ? AttachmentRequest.RIGHT_HAND : AttachmentRequest.LEFT_HAND;
        for (Object descriptor : descriptors) {
            if (descriptor instanceof AttachmentRequest request && request.hidden && key.equals(request.key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A weapon goes on the back while back placement is on, unless it is readied (an active use)
     * or both hands fight (dual mode), where it stays in the hand.
     */
    public static boolean shouldPlaceOnBack(HandItem hand, boolean weaponOnBack, boolean dualMode, boolean activeUse, HumanoidArm mainArm) {
        // Weapons are matched by whole words of the id. "diamond_sword" matches through "sword",
        // but "wooden_pickaxe" does not match "axe".
        if (!weaponOnBack || hand == null || !hasWord(hand.item, WEAPON_WORDS)) {
            return false;
        }
        return !activeUse && !dualMode;
    }

    /**
     * Submits a hand's item at its point: at the hand, or across the back (a second back item
     * crosses the first). Returns whether it was drawn; a missing point draws nothing.
     */
    public static boolean renderHandItem(ResolvedAttachment attachment, PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                                         int outlineColor, float modelScale, HandItem hand, boolean onBack, boolean dualMode, boolean activeUse,
                                         int backIndex, MultiBufferSource.BufferSource bufferSource) {
        if (attachment == null || hand == null || hand.item.isEmpty()) {
            return false;
        }
        poseStack.pushPose();
        try {
            placeAt(poseStack, attachment, modelScale, hand.entity);
            if (onBack) {
                // Even indices turn +45 degrees and odd ones -45, so two back items cross in an X
                // and a third repeats the first angle.
                poseStack.mulPose(Axis.ZP.rotationDegrees(backIndex % 2 == 0 ? 45.0F : -45.0F));
            }
            (bufferSource != null ? bufferSource : collector).submitItem(poseStack, hand.item);
            return true;
        } finally {
            // Popped in finally, so a failure while submitting still leaves the pose stack
            // balanced.
            poseStack.popPose();
        }
    }

    public static boolean hasDescriptorForSlot(List<?> descriptors, String slot) {
        for (Object descriptor : descriptors) {
            if (descriptor instanceof AttachmentRequest request && slot.equals(request.slot)) {
                return true;
            }
        }
        return false;
    }

    /** Submits the chest item (the elytra) at the back point. */
    public static void renderElytra(ResolvedAttachment attachment, LivingEntityRenderer<?, ?, ?> renderer, AvatarRenderState state, PoseStack poseStack,
                                    SubmitNodeCollector collector, int packedLight, float modelScale) {
        if (attachment == null || state.chestEquipment == null || state.chestEquipment.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        try {
            placeAt(poseStack, attachment, modelScale, getEntity(state));
            collector.submitItem(poseStack, state.chestEquipment);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Moves the pose to a model-space point: turned by the body yaw like the model's draw (which
     * the active pipeline bakes into its output instead), then scaled by the model scale. The
     * item itself keeps the host's item size whatever scale the pose draws the model at.
     */
    private static void placeAt(PoseStack poseStack, ResolvedAttachment attachment, float modelScale, LivingEntity entity) {
        float yaw = entity != null ? entity.yBodyRot : 0.0F;
        // Turning by 360 - yaw equals turning by -yaw; a yaw of 90 gives 270 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(360.0F - yaw));
        poseStack.translate(attachment.x * modelScale, attachment.y * modelScale, attachment.z * modelScale);
        // Only the x scale is read, so this assumes uniform scaling. For example, a pose at scale
        // 0.5 is scaled by 2, bringing the item back to the host's size; a zero scale is left
        // alone to avoid dividing by zero.
        float poseScale = poseStack.last().pose().getScale(new Vector3f()).x;
        if (poseScale > 0.0F) {
            poseStack.scale(1.0F / poseScale, 1.0F / poseScale, 1.0F / poseScale);
        }
    }

    private static String useAnimationOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "none";
        }
        String id = stack.getItem().toString();
        // Order matters: "crossbow" also ends with "bow" and so counts as bow, and shield is
        // tested before the rest.
        if (id.endsWith("shield")) {
            return "block";
        }
        if (id.endsWith("bow")) {
            return "bow";
        }
        if (id.endsWith("trident")) {
            return "spear";
        }
        return id.endsWith("apple") || id.endsWith("bread") ? "eat" : "none";
    }

    private static boolean hasWord(ItemStack stack, List<String> words) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String id = stack.getItem().toString();
        // With no ':' in the id, indexOf gives -1 and the whole id is split. For example,
        // "minecraft:diamond_sword" yields "diamond" and "sword".
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            if (words.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
