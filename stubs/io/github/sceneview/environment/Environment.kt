// Stand-in for SceneView (a renderer): the lighting environment of a scene, an image-based light
// and a skybox, each optional.
package io.github.sceneview.environment

import com.google.android.filament.IndirectLight
import com.google.android.filament.Skybox

class Environment(val indirectLight: IndirectLight?, val skybox: Skybox?)
