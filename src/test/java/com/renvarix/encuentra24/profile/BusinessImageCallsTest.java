/*
 * Exercises the business-image calls of a profile against the local API server, using a session
 * from a login made through UserParser. Each image call goes through BusinessImageParser, and its
 * answer carries the profile's whole image list. The steps run in order and depend on each other:
 * upload a temporary file at position 0, swap the first and third images, delete one by file name,
 * read the list back, then delete a name the server does not know.
 */
package com.renvarix.encuentra24.profile;

import com.renvarix.encuentra24.api.businessimage.BusinessImageListResponse;
import com.renvarix.encuentra24.api.businessimage.DeleteBusinessImageRequest;
import com.renvarix.encuentra24.api.businessimage.GetBusinessImageRequest;
import com.renvarix.encuentra24.api.businessimage.PatchBusinessImageRequest;
import com.renvarix.encuentra24.api.businessimage.PostBusinessImageRequest;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.profile.EditProfileBackgroundPhotosActivity.BusinessImageParser;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The business images of a profile (add, swap by a PATCH the client tunnels through POST, delete) against the local API server. */
public class BusinessImageCallsTest extends AppTestCase {

    @Test
    public void addSwapAndDeleteBusinessImages() throws Exception {
        // The login has to succeed first, because the image calls act on the signed-in account.
        assertTrue(call(new UserParser(), new LoginRequest("carlos@example.com", "secreto1")).isSuccess());
        File photo = File.createTempFile("shop", ".png");
        // Only four bytes that begin a PNG header are written, which is enough file content for
        // the upload.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        PostBusinessImageRequest add = new PostBusinessImageRequest(photo.getPath());
        // Position 0 puts the upload first, which the URL pattern check on index 0 relies on.
        add.setPosition(0);
        ArrayList<String> images = ((BusinessImageListResponse) call(new BusinessImageParser(), add)).getImages();
        // Three entries: the upload plus the two images the account already has.
        assertEquals(3, images.size());
        assertTrue(images.get(0).matches("http://127\\.0\\.0\\.1:\\d+/img/normal/u\\d+\\.png"));

        // The PATCH names the first and third URLs, so those two swap places.
        images = ((BusinessImageListResponse) call(new BusinessImageParser(), new PatchBusinessImageRequest(images.get(0), images.get(2)))).getImages();
        // After the swap, an existing image is first and the upload, with its u-prefixed name,
        // sits at index 2.
        assertTrue(images.get(0).endsWith("/biz502-2.png") && images.get(2).endsWith(".png") && images.get(2).contains("/u"));
        // Images are deleted by file name, not by full URL.
        call(new BusinessImageParser(), new DeleteBusinessImageRequest("biz502-1.png"));
        images = ((BusinessImageListResponse) call(new BusinessImageParser(), new GetBusinessImageRequest())).getImages();
        // Three images minus the one deleted leaves two.
        assertEquals(2, images.size());
        // An unknown name gives an error answer carrying the server's message.
        assertEquals("Imagen desconocida", call(new BusinessImageParser(), new DeleteBusinessImageRequest("nada.png")).getErrorMessage());
    }
}
