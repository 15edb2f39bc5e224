/*
 * Reads the bone layout of an entity's ModelEngine models through reflection and turns it into a
 * Skeleton of Bone records. The Method handles are looked up once, on first use, from the
 * ModelEngine plugin's class loader or else this class's own. If a required handle cannot be found
 * the lookup yields null, isAvailable reports false and captureBones returns null. captureBones
 * gathers the visible renderer bones of all models into per-thread scratch buffers and sorts them.
 * It then converts each bone into item snapshots, a 14-float transform and display options, and
 * clears the buffers before returning. Any failure during capture is logged and yields null.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.Bone;
import uk.co.pridenia.replaycore.internal.modern.Skeleton;
import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;

final class ModelEngineCapture {
   private ModelEngineCapture() {
   }

   /**
    * Touching ApiHolder here runs the reflective lookup the first time any caller asks.
    */
   static boolean isAvailable() {
      return api() != null;
   }

   /**
    * Returns null for a null entity, a missing API, an entity without models, or any thrown error,
    * including the bone and fragment limit errors, which are logged.
    */
   static Skeleton captureBones(Entity entity) {
      ModelEngineReflection api = api();
      if (api != null && entity != null) {
         try {
            return api.captureBones(entity);
         } catch (Throwable e) {
            CaptureErrorLog.logError("ModelEngineBoneCapture#capture", e);
            return null;
         }
      } else {
         return null;
      }
   }

   private static ModelEngineReflection api() {
      return ModelEngineCapture.ApiHolder.INSTANCE;
   }

   // Reflection lookup is resolved lazily on first access.
   private static final class ApiHolder {
      /**
       * A failed lookup stores null permanently, because the static final field is set once per
       * class loader and never retried.
       */
      private static final ModelEngineReflection INSTANCE = ModelEngineReflection.create();
   }

   static ClassLoader getModelEngineClassLoader() {
      return findModelEngineLoader();
   }

   /**
    * Returns a loader only for an enabled plugin registered as "ModelEngine"; any exception while
    * asking the plugin manager also yields null.
    */
   private static ClassLoader findModelEngineLoader() {
      try {
         Plugin plugin = Bukkit.getPluginManager().getPlugin("ModelEngine");
         if (plugin != null && plugin.isEnabled()) {
            return plugin.getClass().getClassLoader();
         }
      } catch (Throwable ignored) {
      }

      return null;
   }

   /**
    * Mutable slot reused from ScratchBuffers; boneSource keeps the reflective bone object until
    * toBone reads it.
    */
   private static final class BoneEntry {
      String modelName;
      String boneId;
      Object boneSource;
   }

   /**
    * Orders by model name, then bone id; both come from String.valueOf, so neither is null and
    * compareTo cannot fail on them.
    */
   private static final Comparator<BoneEntry> BONE_ORDER = new Comparator<BoneEntry>() {
      public int compareBones(ModelEngineCapture.BoneEntry a, ModelEngineCapture.BoneEntry b) {
         int names = a.modelName.compareTo(b.modelName);
         return names != 0 ? names : a.boneId.compareTo(b.boneId);
      }

      @Override
      public int compare(ModelEngineCapture.BoneEntry o1, ModelEngineCapture.BoneEntry o2) {
         return this.compareBones(o1, o2);
      }
   };
   /**
    * Gives each thread its own ScratchBuffers, created on that thread's first get, so concurrent
    * captures never share slots.
    */
   private static final ThreadLocal<ModelEngineCapture.ScratchBuffers> SCRATCH_POOL = new ThreadLocal<ModelEngineCapture.ScratchBuffers>() {
      protected ModelEngineCapture.ScratchBuffers createScratch() {
         return new ModelEngineCapture.ScratchBuffers();
      }

      @Override
      protected ModelEngineCapture.ScratchBuffers initialValue() {
         return this.createScratch();
      }
   };

   /**
    * Holds the resolved handles. visibleCheck, invisibleCheck, boneModelsGetter, itemsGetter,
    * boneModelGetter, globalTransformGetter, brightnessGetter, billboardGetter, glowingCheck and
    * glowColorGetter may be null, and callers test them before use; the rest are always set.
    */
   private static final class ModelEngineReflection {
      final Method modeledEntityLookup;
      final Method modelsGetter;
      final Method baseVisibleCheck;
      final Method bonesGetter;
      final Method boneIdGetter;
      final Method rendererCheck;
      final Method visibleCheck;
      final Method invisibleCheck;
      final Method boneModelsGetter;
      final Method itemsGetter;
      final Method boneModelGetter;
      final Method globalTransformGetter;
      final Method positionGetter;
      final Method leftRotationGetter;
      final Method scaleGetter;
      final Method rightRotationGetter;
      final Method vectorX;
      final Method vectorY;
      final Method vectorZ;
      final Method quatX;
      final Method quatY;
      final Method quatZ;
      final Method quatW;
      final Method brightnessGetter;
      final Method billboardGetter;
      final Method glowingCheck;
      final Method glowColorGetter;

      private ModelEngineReflection(
         Method modeledEntityLookup,
         Method modelsGetter,
         Method baseVisibleCheck,
         Method bonesGetter,
         Method boneIdGetter,
         Method rendererCheck,
         Method visibleCheck,
         Method invisibleCheck,
         Method boneModelsGetter,
         Method itemsGetter,
         Method boneModelGetter,
         Method globalTransformGetter,
         Method positionGetter,
         Method leftRotationGetter,
         Method scaleGetter,
         Method rightRotationGetter,
         Method vectorX,
         Method vectorY,
         Method vectorZ,
         Method quatX,
         Method quatY,
         Method quatZ,
         Method quatW,
         Method brightnessGetter,
         Method billboardGetter,
         Method glowingCheck,
         Method glowColorGetter
      ) {
         this.modeledEntityLookup = modeledEntityLookup;
         this.modelsGetter = modelsGetter;
         this.baseVisibleCheck = baseVisibleCheck;
         this.bonesGetter = bonesGetter;
         this.boneIdGetter = boneIdGetter;
         this.rendererCheck = rendererCheck;
         this.visibleCheck = visibleCheck;
         this.invisibleCheck = invisibleCheck;
         this.boneModelsGetter = boneModelsGetter;
         this.itemsGetter = itemsGetter;
         this.boneModelGetter = boneModelGetter;
         this.globalTransformGetter = globalTransformGetter;
         this.positionGetter = positionGetter;
         this.leftRotationGetter = leftRotationGetter;
         this.scaleGetter = scaleGetter;
         this.rightRotationGetter = rightRotationGetter;
         this.vectorX = vectorX;
         this.vectorY = vectorY;
         this.vectorZ = vectorZ;
         this.quatX = quatX;
         this.quatY = quatY;
         this.quatZ = quatZ;
         this.quatW = quatW;
         this.brightnessGetter = brightnessGetter;
         this.billboardGetter = billboardGetter;
         this.glowingCheck = glowingCheck;
         this.glowColorGetter = glowColorGetter;
      }

      // Tries the ModelEngine plugin's class loader first, then this plugin's own.
      static ModelEngineCapture.ModelEngineReflection create() {
         ClassLoader loader = ModelEngineCapture.findModelEngineLoader();
         if (loader != null) {
            ModelEngineCapture.ModelEngineReflection result = createFor(loader);
            if (result != null) {
               return result;
            }
         }

         return createFor(ModelEngineCapture.class.getClassLoader());
      }

      private static ModelEngineCapture.ModelEngineReflection createFor(ClassLoader loader) {
         try {
            // Passing false loads the classes without initializing them, so the lookup itself runs
            // no ModelEngine static code.
            Class<?> apiClass = Class.forName("com.ticxo.modelengine.api.ModelEngineAPI", false, loader);
            Class<?> modeledEntityClass = Class.forName("com.ticxo.modelengine.api.model.ModeledEntity", false, loader);
            Class<?> activeModelClass = Class.forName("com.ticxo.modelengine.api.model.ActiveModel", false, loader);
            Class<?> boneClass = Class.forName("com.ticxo.modelengine.api.model.bone.ModelBone", false, loader);
            Method modeledEntityLookup = apiClass.getMethod("getModeledEntity", Entity.class);
            Method modelsGetter = modeledEntityClass.getMethod("getModels");
            Method baseVisibleCheck = modeledEntityClass.getMethod("isBaseEntityVisible");
            Method bonesGetter = activeModelClass.getMethod("getBones");
            Method boneIdGetter = boneClass.getMethod("getBoneId");
            Method rendererCheck = boneClass.getMethod("isRenderer");
            Method visibleCheck = findMethod(boneClass, "isVisible");
            Method invisibleCheck = findMethod(boneClass, "isEffectivelyInvisible");
            Method boneModelsGetter = findMethod(boneClass, "getModels");
            Method boneModelGetter = findMethod(boneClass, "getModel");
            Method itemsGetter = null;
            if (boneModelsGetter != null) {
               // getItems is looked up on the declared return type of getModels; if that method is
               // absent, the whole lookup fails and returns null.
               itemsGetter = boneModelsGetter.getReturnType().getMethod("getItems");
            }

            // Newer API exposes a global transform object; older versions expose the values on the bone.
            Method globalTransformGetter = findMethod(boneClass, "getGlobalTransform");
            Method positionGetter;
            Method leftRotationGetter;
            Method scaleGetter;
            Method rightRotationGetter;
            if (globalTransformGetter != null) {
               Class<?> transformClass = globalTransformGetter.getReturnType();
               positionGetter = transformClass.getMethod("getSafePosition");
               leftRotationGetter = transformClass.getMethod("getSafeLeftQuaternion");
               scaleGetter = transformClass.getMethod("getSafeScale");
               rightRotationGetter = transformClass.getMethod("getSafeRightQuaternion");
            } else {
               positionGetter = boneClass.getMethod("getTrueGlobalPosition");
               leftRotationGetter = boneClass.getMethod("getTrueGlobalLeftRotation");
               scaleGetter = boneClass.getMethod("getTrueGlobalScale");
               rightRotationGetter = boneClass.getMethod("getTrueGlobalRightRotation");
            }

            // Scale is read with the vector accessors and the right rotation with the quaternion
            // accessors, so those getters must return objects those methods apply to, or invoke
            // throws during capture.
            Class<?> vectorClass = positionGetter.getReturnType();
            Class<?> quaternionClass = leftRotationGetter.getReturnType();
            Method vectorX = vectorClass.getMethod("x");
            Method vectorY = vectorClass.getMethod("y");
            Method vectorZ = vectorClass.getMethod("z");
            Method quatX = quaternionClass.getMethod("x");
            Method quatY = quaternionClass.getMethod("y");
            Method quatZ = quaternionClass.getMethod("z");
            Method quatW = quaternionClass.getMethod("w");
            return new ModelEngineCapture.ModelEngineReflection(
               modeledEntityLookup,
               modelsGetter,
               baseVisibleCheck,
               bonesGetter,
               boneIdGetter,
               rendererCheck,
               visibleCheck,
               invisibleCheck,
               boneModelsGetter,
               itemsGetter,
               boneModelGetter,
               globalTransformGetter,
               positionGetter,
               leftRotationGetter,
               scaleGetter,
               rightRotationGetter,
               vectorX,
               vectorY,
               vectorZ,
               quatX,
               quatY,
               quatZ,
               quatW,
               findMethod(boneClass, "getBrightness"),
               findMethod(boneClass, "getBillboard"),
               findMethod(boneClass, "isGlowing"),
               findMethod(boneClass, "getGlowColor")
            );
         } catch (Throwable e) {
            // A missing required class or method ends the lookup with null; create then tries the
            // next class loader.
            return null;
         }
      }

      /**
       * getMethod finds only public methods, inherited ones included; an absent method gives null
       * instead of an exception.
       */
      private static Method findMethod(Class<?> owner, String name) {
         try {
            return owner.getMethod(name);
         } catch (Throwable e) {
            return null;
         }
      }

      Skeleton captureBones(Entity entity) throws Exception {
         // The lookup is invoked with a null receiver, so it must be a static method.
         Object modeledEntity = this.modeledEntityLookup.invoke(null, entity);
         if (modeledEntity == null) {
            return null;
         } else {
            Object models = this.modelsGetter.invoke(modeledEntity);
            // A models result that is not a Map, or is empty, counts as no model, and the method
            // returns null.
            if (models instanceof Map && !((Map)models).isEmpty()) {
               ModelEngineCapture.ScratchBuffers scratch = ModelEngineCapture.SCRATCH_POOL.get();
               int count = 0;

               try {
                  for (Entry<?, ?> modelEntry : ((Map<?, ?>)models).entrySet()) {
                     Object activeModel = modelEntry.getValue();
                     if (activeModel != null) {
                        Object bones = this.bonesGetter.invoke(activeModel);
                        if (bones instanceof Map) {
                           String modelName = String.valueOf(modelEntry.getKey());

                           for (Object bone : ((Map)bones).values()) {
                              // A bone counts only if isRenderer is true, isVisible is true when
                              // present, and isEffectivelyInvisible is not true when present; a
                              // non-Boolean result from any of them counts as false.
                              if (bone != null
                                 && isTrue(this.rendererCheck.invoke(bone))
                                 && (this.visibleCheck == null || isTrue(this.visibleCheck.invoke(bone)))
                                 && (this.invisibleCheck == null || !isTrue(this.invisibleCheck.invoke(bone)))) {
                                 // The limit equals the length of scratch.entries, so count never
                                 // indexes past the buffer.
                                 if (count >= 256) {
                                    throw new IllegalArgumentException("ModelEngine entity exceeds the 256-bone capture limit");
                                 }

                                 ModelEngineCapture.BoneEntry entry = scratch.entries[count++];
                                 entry.modelName = modelName;
                                 entry.boneId = String.valueOf(this.boneIdGetter.invoke(bone));
                                 entry.boneSource = bone;
                              }
                           }
                        }
                     }
                  }

                  // With no qualifying bones, null is returned; the finally block still runs but
                  // has no slots to clear.
                  if (count == 0) {
                     return null;
                  }

                  // Stable ordering by model name, then bone id.
                  Arrays.sort(scratch.entries, 0, count, ModelEngineCapture.BONE_ORDER);
                  Bone[] bones = new Bone[count];

                  for (int index = 0; index < count; index++) {
                     bones[index] = this.toBone(scratch.entries[index], scratch);
                  }

                  // The first argument is true when the base entity is not visible.
                  return Skeleton.ofCaptured(!isTrue(this.baseVisibleCheck.invoke(modeledEntity)), bones);
               } finally {
                  // Clearing the used slots and all fragment values stops the thread's buffers
                  // from keeping ModelEngine objects alive between captures, on success or on
                  // failure.
                  for (int i = 0; i < count; i++) {
                     ModelEngineCapture.BoneEntry entry = scratch.entries[i];
                     entry.modelName = null;
                     entry.boneId = null;
                     entry.boneSource = null;
                  }

                  Arrays.fill(scratch.fragmentValues, null);
               }
            } else {
               return null;
            }
         }
      }

      /**
       * Display context is always HEAD. Brightness is kept only when the getter yields a
       * non-negative number, since a non-number maps to -1. Glow color is masked to 24 bits, so
       * -65536 (0xFFFF0000) becomes 0xFF0000.
       */
      private Bone toBone(ModelEngineCapture.BoneEntry entry, ModelEngineCapture.ScratchBuffers scratch) throws Exception {
         Object source = entry.boneSource;
         ItemSnapshot[] itemFragments = this.readItemFragments(source, scratch);
         float[] transform = this.readTransform(source);
         Integer brightness = null;
         if (this.brightnessGetter != null) {
            int value = intOr(this.brightnessGetter.invoke(source), -1);
            if (value >= 0) {
               brightness = Integer.valueOf(value);
            }
         }

         Integer glowColor = null;
         if (this.glowingCheck != null && this.glowColorGetter != null && isTrue(this.glowingCheck.invoke(source))) {
            glowColor = Integer.valueOf(intOr(this.glowColorGetter.invoke(source), 0) & 16777215);
         }

         return Bone.create(
            entry.modelName,
            entry.boneId,
            itemFragments,
            transform,
            Bone.DisplayContext.HEAD,
            this.readBillboard(source),
            brightness,
            glowColor
         );
      }

      /**
       * Returns the bone's items ordered by fragment key, falling back to the single getModel
       * value when no items were found; any empty or non-ItemStack value throws.
       */
      private ItemSnapshot[] readItemFragments(Object bone, ModelEngineCapture.ScratchBuffers scratch) throws Exception {
         int count = 0;
         if (this.boneModelsGetter != null && this.itemsGetter != null) {
            Object boneModel = this.boneModelsGetter.invoke(bone);
            Object items = boneModel == null ? null : this.itemsGetter.invoke(boneModel);
            if (items instanceof Map) {
               Map<?, ?> map = (Map<?, ?>)items;
               // The check keeps the loop within the 32-slot fragment buffers.
               if (map.size() > 32) {
                  throw new IllegalArgumentException("ModelEngine bone exceeds the 32-fragment capture limit");
               }

               for (Entry<?, ?> entry : map.entrySet()) {
                  // A non-numeric key takes the entry's position in iteration order as its key.
                  scratch.fragmentKeys[count] = entry.getKey() instanceof Number ? ((Number)entry.getKey()).intValue() : count;
                  scratch.fragmentValues[count] = entry.getValue();
                  count++;
               }

               // Insertion sort of the fragments by their numeric key.
               for (int index = 1; index < count; index++) {
                  int key = scratch.fragmentKeys[index];
                  Object value = scratch.fragmentValues[index];

                  int scan;
                  // The strict > comparison keeps equal keys in map iteration order; example keys
                  // [2, 0, 1] end as [0, 1, 2].
                  for (scan = index - 1; scan >= 0 && scratch.fragmentKeys[scan] > key; scan--) {
                     scratch.fragmentKeys[scan + 1] = scratch.fragmentKeys[scan];
                     scratch.fragmentValues[scan + 1] = scratch.fragmentValues[scan];
                  }

                  scratch.fragmentKeys[scan + 1] = key;
                  scratch.fragmentValues[scan + 1] = value;
               }
            }
         }

         if (count == 0 && this.boneModelGetter != null) {
            Object boneModel = this.boneModelGetter.invoke(bone);
            if (boneModel != null) {
               scratch.fragmentValues[count++] = boneModel;
            }
         }

         if (count == 0) {
            throw new IllegalArgumentException("visible ModelEngine renderer bone has no item model");
         } else {
            ItemSnapshot[] result = new ItemSnapshot[count];

            try {
               for (int i = 0; i < count; i++) {
                  Object value = scratch.fragmentValues[i];
                  if (!(value instanceof ItemStack)) {
                     throw new IllegalArgumentException("ModelEngine bone item is not a Bukkit ItemStack");
                  }

                  result[i] = ItemSnapshots.itemSnapshot((ItemStack)value);
                  if (result[i] == null) {
                     throw new IllegalArgumentException("ModelEngine bone item is empty");
                  }
               }

               return result;
            } finally {
               // Only the filled slots are cleared; on success or failure the thread's buffer no
               // longer holds the items.
               Arrays.fill(scratch.fragmentValues, 0, count, null);
            }
         }
      }

      /**
       * Layout of the result: indices 0-2 position, 3-6 left rotation x,y,z,w, 7-9 scale, 10-13
       * right rotation x,y,z,w. Without a global transform getter the bone itself supplies these
       * values.
       */
      private float[] readTransform(Object bone) throws Exception {
         Object transform = this.globalTransformGetter == null ? bone : this.globalTransformGetter.invoke(bone);
         if (transform == null) {
            throw new IllegalArgumentException("ModelEngine bone has no global transform");
         } else {
            Object position = this.positionGetter.invoke(transform);
            Object leftRotation = this.leftRotationGetter.invoke(transform);
            Object scale = this.scaleGetter.invoke(transform);
            Object rightRotation = this.rightRotationGetter.invoke(transform);
            return new float[]{
               readFloat(position, this.vectorX),
               readFloat(position, this.vectorY),
               readFloat(position, this.vectorZ),
               readQuatFloat(leftRotation, this.quatX),
               readQuatFloat(leftRotation, this.quatY),
               readQuatFloat(leftRotation, this.quatZ),
               readQuatFloat(leftRotation, this.quatW),
               readFloat(scale, this.vectorX),
               readFloat(scale, this.vectorY),
               readFloat(scale, this.vectorZ),
               readQuatFloat(rightRotation, this.quatX),
               readQuatFloat(rightRotation, this.quatY),
               readQuatFloat(rightRotation, this.quatZ),
               readQuatFloat(rightRotation, this.quatW)
            };
         }
      }

      /**
       * Matches the enum's toString ignoring case; a missing getter, a null value or an unknown
       * name gives FIXED.
       */
      private Bone.Billboard readBillboard(Object bone) throws Exception {
         if (this.billboardGetter == null) {
            return Bone.Billboard.FIXED;
         } else {
            Object billboard = this.billboardGetter.invoke(bone);
            if (billboard == null) {
               return Bone.Billboard.FIXED;
            } else {
               String name = billboard.toString();
               if ("CENTER".equalsIgnoreCase(name)) {
                  return Bone.Billboard.CENTER;
               } else if ("VERTICAL".equalsIgnoreCase(name)) {
                  return Bone.Billboard.VERTICAL;
               } else {
                  return "HORIZONTAL".equalsIgnoreCase(name) ? Bone.Billboard.HORIZONTAL : Bone.Billboard.FIXED;
               }
            }
         }
      }

      /**
       * The accessor result must be a Number; any other type raises ClassCastException, which
       * captureBones logs.
       */
      private static float readFloat(Object vector, Method method) throws Exception {
         if (vector == null) {
            throw new IllegalArgumentException("ModelEngine vector is null");
         } else {
            return ((Number)method.invoke(vector)).floatValue();
         }
      }

      private static float readQuatFloat(Object quaternion, Method method) throws Exception {
         if (quaternion == null) {
            throw new IllegalArgumentException("ModelEngine quaternion is null");
         } else {
            return ((Number)method.invoke(quaternion)).floatValue();
         }
      }

      /**
       * Null and non-Boolean values count as false.
       */
      private static boolean isTrue(Object value) {
         return value instanceof Boolean && (Boolean)value;
      }

      private static int intOr(Object value, int fallback) {
         return value instanceof Number ? ((Number)value).intValue() : fallback;
      }
   }

   // Per-thread reusable buffers for bone capture.
   private static final class ScratchBuffers {
      /**
       * Slot counts match the capture limits: 256 bones per entity and 32 fragments per bone. All
       * entries are created up front so captures only overwrite fields.
       */
      final ModelEngineCapture.BoneEntry[] entries = new ModelEngineCapture.BoneEntry[256];
      final int[] fragmentKeys = new int[32];
      final Object[] fragmentValues = new Object[32];

      ScratchBuffers() {
         for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = new ModelEngineCapture.BoneEntry();
         }
      }
   }
}
