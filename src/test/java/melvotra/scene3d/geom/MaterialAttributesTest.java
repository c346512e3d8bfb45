/*
 * Checks material attributes through their storage paths: properties, JSON, and copying texture
 * images into a folder. Materials are built from key/value lists and written with SAVER, which
 * stores an image as its file name. They are read back with LOADER, which loads an image from that
 * name, so a texture survives only while its file can be read. assertMaterial checks one fixed set
 * of values after each path. Further tests cover unversioned properties, defaults for keys a file
 * leaves out, and how opacity combines with the diffuse colour.
 */
package melvotra.scene3d.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.scene3d.geom.IMatAttrs.ChannelFadeSrc;
import melvotra.scene3d.geom.IMatAttrs.Component;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.util.TeciProps;

class MaterialAttributesTest
{
    private static final Function<IImage, String> SAVER = IImage::getFilename;
    private static final Function<String, IImage> LOADER = path -> ImageManager.getImage(path, 3, 0);

    /**
     * JUnit gives each test a fresh temporary folder, and the image files are written there.
     */
    @TempDir
    Path tmp;

    private IMatAttrs material() throws Exception
    {
        // Writes a real 4 by 4 PNG to disk so that LOADER and saveImagesTo have a file to read and
        // copy.
        File png = tmp.resolve("wood.png").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        return new MatAttrs(Arrays.asList(
            IMatAttrs.DIFFUSE_COLOR, new Color(10, 20, 30, 200),
            IMatAttrs.OPACITY_COLOR, new Color(128, 0, 0),
            IMatAttrs.DIFFUSE_FADE, 0.5,
            IMatAttrs.WORKFLOW, Workflow.METALLIC,
            IMatAttrs.DIFFUSE_TEXTURE, new Texture(LOADER.apply(png.getPath()), "uv1")));
    }

    private static void assertMaterial(IMatAttrs mat, String imgDir)
    {
        assertEquals(new Color(10, 20, 30, 200), mat.getColor(MatChannel.DIFFUSE));
        // 200 × 128 / 255 ≈ 100.4, giving 100. Here and below, the expected values fit the diffuse
        // alpha scaled by the opacity colour's red part.
        assertEquals(100, mat.getAlphaFromDiffuseAndOpacity());
        assertEquals(0.5, mat.getFade(MatChannel.DIFFUSE));
        assertEquals(Workflow.METALLIC, mat.getWorkflow());
        Texture tex = mat.getTexture(MatChannel.DIFFUSE);
        assertEquals("uv1", tex.uvSet);
        // The texture must point into imgDir, which differs between the load paths and the copy.
        assertEquals(new File(imgDir, "wood.png").getPath(), tex.image.getFilename());
        // Specular is never set and reads as black.
        assertEquals(Color.BLACK, mat.getColor(MatChannel.SPECULAR));
    }

    @Test
    void materialSurvivesPropsJsonAndImageSaving() throws Exception
    {
        IMatAttrs mat = material();
        TeciProps props = new TeciProps();
        mat.save(props, SAVER);
        // Saving writes version 1 alongside the values.
        assertEquals("1", props.getProperty("mat.version"));
        assertMaterial(IMatAttrs.load(props, LOADER), tmp.toString());

        String json = mat.toJson(SAVER).toJSONString();
        assertMaterial(IMatAttrs.fromJson((JSONObject) JSONValue.parse(json), LOADER), tmp.toString());

        File dir = tmp.resolve("out").toFile();
        dir.mkdir();
        // saveImagesTo returns a copy pointing at dir. The copied bytes must match, and the
        // original keeps its old path.
        IMatAttrs moved = mat.saveImagesTo(dir);
        assertMaterial(moved, dir.getAbsolutePath());
        assertArrayEquals(Files.readAllBytes(tmp.resolve("wood.png")), Files.readAllBytes(dir.toPath().resolve("wood.png")));
        assertEquals(new File(tmp.toFile(), "wood.png").getPath(), mat.getTexture(MatChannel.DIFFUSE).image.getFilename());
    }

    @Test
    void imagesWithTheSameNameSaveUnderFreeNames() throws Exception
    {
        File dir = tmp.resolve("out").toFile();
        dir.mkdir();
        String[] names = new String[3];
        for (int i = 0; i < 3; i++)
        {
            // Rounds 0 and 2 both write set0/tile.png at 4 by 4; round 1 writes set1/tile.png at 4
            // by 5.
            File png = tmp.resolve("set" + i % 2).resolve("tile.png").toFile();
            png.getParentFile().mkdir();
            ImageIO.write(new BufferedImage(4, 4 + i % 2, BufferedImage.TYPE_INT_RGB), "png", png);
            IMatAttrs mat = new MatAttrs(Arrays.asList(IMatAttrs.DIFFUSE_TEXTURE, new Texture(LOADER.apply(png.getPath()), "uv1")));
            File saved = new File(mat.saveImagesTo(dir).getTexture(MatChannel.DIFFUSE).image.getFilename());
            assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
            names[i] = saved.getName();
        }
        // The differing image gets a free name, tile_1.png, while the third, identical to the
        // first, comes back as tile.png.
        assertArrayEquals(new String[] { "tile.png", "tile_1.png", "tile.png" }, names);
    }

    @Test
    void unreadableTextureIsDroppedOnLoad() throws Exception
    {
        IMatAttrs mat = material();
        TeciProps props = new TeciProps();
        mat.save(props, SAVER);
        String json = mat.toJson(SAVER).toJSONString();
        // The image is deleted after both saves, so each load meets a missing file.
        Files.delete(tmp.resolve("wood.png"));
        for (IMatAttrs read : Arrays.asList(IMatAttrs.load(props, LOADER), IMatAttrs.fromJson((JSONObject) JSONValue.parse(json), LOADER)))
        {
            // Loading drops the unreadable texture but keeps the other values, and saving images
            // afterwards has no texture to copy.
            assertNull(read.getTexture(MatChannel.DIFFUSE));
            assertEquals(Workflow.METALLIC, read.getWorkflow());
            assertFalse(read.saveImagesTo(tmp.toFile()).hasTexture());
        }
    }

    @Test
    void versionZeroPropsLoadWithTheirValues()
    {
        // With no mat.version key, these properties are read in the unversioned form.
        TeciProps props = new TeciProps();
        props.setProperty("shininess", "12.5");
        props.setProperty("options", "6");
        props.setProperty("diffuse.color", "ff00ff00");
        props.setProperty("ambient.redirect", "DIFFUSE");
        IMatAttrs mat = IMatAttrs.load(props, LOADER);
        assertEquals(12.5, mat.getValue(MatChannel.SHININESS));
        // The options value 6 is read as the two flags combined.
        assertEquals(IMatAttrs.OPT_ONESIDED | IMatAttrs.OPT_USE_GLOSSINESS, mat.getOptions());
        assertEquals(Color.GREEN, mat.getColor(MatChannel.DIFFUSE));
        assertEquals(MatChannel.DIFFUSE, mat.getRedirect(MatChannel.AMBIENT));
        assertFalse(mat.hasTexture());

        TeciProps saved = new TeciProps();
        mat.save(saved, SAVER);
        // Saving writes the same keys plus mat.version 1, so the two sets must match once that key
        // is added.
        props.setProperty("mat.version", "1");
        assertEquals(props, saved);
    }

    @Test
    void jsonWritesOnlyDefinedPropsAndMissingKeysKeepDefaults()
    {
        // The fade of 1.0 and the null normal are given but not written; shininess and options are
        // written.
        IMatAttrs mat = new MatAttrs(Arrays.asList(
            IMatAttrs.SHININESS, 3.0, IMatAttrs.DIFFUSE_FADE, 1.0, IMatAttrs.OPTIONS, 8, IMatAttrs.NORMAL, null));
        JSONObject json = mat.toJson(SAVER);
        assertEquals(Set.of("mat.version", "shininess", "options"), json.keySet());

        // bump.scale arrives as a JSON integer but is read as the double 2.0. Every key missing
        // from the JSON keeps its default.
        IMatAttrs read = IMatAttrs.fromJson((JSONObject) JSONValue.parse("{\"options\":5,\"bump.scale\":2}"), LOADER);
        assertEquals(5, read.getOptions());
        assertEquals(2.0, read.get(IMatAttrs.BUMP_SCALE));
        assertFalse(read.isDefined(IMatAttrs.SHININESS));
        assertEquals(Color.WHITE, read.getColor(MatChannel.DIFFUSE));
        assertEquals(ChannelFadeSrc.FROM_MATERIAL, read.getFadeSource(MatChannel.DIFFUSE));
        assertEquals(Component.R, read.getTexComp(MatChannel.OPACITY));
        assertNull(read.getTexComp(MatChannel.DIFFUSE));
        assertNull(read.getUVSet());
    }

    @Test
    void diffuseOpacityAndChannelRules()
    {
        Color diffuse = new Color(10, 20, 30, 200);
        IMatAttrs opaque = new MatAttrs(Arrays.asList(IMatAttrs.DIFFUSE_COLOR, diffuse));
        // With no opacity colour, the diffuse instance itself is returned.
        assertSame(diffuse, opaque.getDiffuseColorWithOpacity());
        assertEquals(200, opaque.getAlphaFromDiffuseAndOpacity());

        // IImage is implemented here as a lambda that returns its file name.
        IImage img = () -> "a.png";
        IMatAttrs mat = new MatAttrs(Arrays.asList(
            IMatAttrs.DIFFUSE_COLOR, diffuse, IMatAttrs.OPACITY_COLOR, new Color(51, 255, 255),
            IMatAttrs.METALLIC_COLOR, new Color(51, 0, 0),
            IMatAttrs.BUMP, new Texture(img, "b"), IMatAttrs.NORMAL, new Texture(img, "n")));
        // An opacity red of 51 gives 200 × 51 / 255 = 40 as the new alpha, with RGB unchanged.
        assertEquals(new Color(10, 20, 30, 40), mat.getDiffuseColorWithOpacity());
        // The metallic value is 51 / 255 = 0.2, taken from its colour.
        assertEquals(0.2, mat.getValue(MatChannel.METALLIC), 1e-9);
        // The diffuse channel reads 0.0 as a value even with a colour set, unlike metallic.
        assertEquals(0.0, mat.getValue(MatChannel.DIFFUSE));
        // getUVSet gives b, the bump texture's set, and getUVSets gathers both sets.
        assertEquals("b", mat.getUVSet());
        assertEquals(Set.of("b", "n"), mat.getUVSets());
        assertTrue(mat.hasTexture());
        // Metallic has no fade set, and its fade reads as 1.0.
        assertEquals(1.0, mat.getFade(MatChannel.METALLIC));
    }
}
