/*
 * Exercises MainActivity from two sides: bridge calls arriving from the page through
 * AppAberto.ponte, and system callbacks such as permission results, lifecycle changes, new
 * intents, back presses, file chooser results and URL loading decisions. The assertions read
 * window colors and flags, the activities the shadow activity recorded as started, the
 * notification manager's interruption filter, and the last script the activity evaluated in the
 * WebView.
 */
package com.bravenex.quartz.academy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** O que a página e o sistema pedem à MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new instance for each test method, so this initializer opens a freshly
     * set-up app for every test.
     */
    private final AppAberto a = new AppAberto();

    private int iconesClaros() {
        // Masks only the two light-bar flags: both set means dark icons for the light theme, and 0
        // means neither is set.
        return a.app.getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Test
    public void tema() throws Exception {
        a.ponte("tema", "claro");
        assertEquals(0xFFF4F7FD, a.app.getWindow().getStatusBarColor());
        assertEquals(0xFFF4F7FD, a.app.getWindow().getNavigationBarColor());
        // The light theme must set both light-bar flags together; the dark theme below must clear
        // both.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, iconesClaros());
        a.ponte("tema", "escuro");
        assertEquals(0xFF04193A, a.app.getWindow().getStatusBarColor());
        assertEquals(0xFF04193A, a.app.getWindow().getNavigationBarColor());
        assertEquals(0, iconesClaros());
    }

    @Test
    public void fone() throws Exception {
        // With no output device added yet, temFone answers false.
        assertEquals(false, a.ponte("temFone"));
        AudioManager am = (AudioManager) a.ctx.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo fone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Adding the device notifies registered audio callbacks; idling delivers the callback, so
        // the activity pushes quartzFone(true) to the page.
        shadowOf(am).addOutputDevice(fone, true);
        ShadowLooper.idleMainLooper();
        assertEquals(true, a.ponte("temFone"));
        assertEquals("window.quartzFone && quartzFone(true)", a.ultimoScript());
        // A atividade destruída (ao girar a tela, por exemplo) deixa de ouvir o fone.
        a.controle.pause().stop().destroy();
        shadowOf(am).removeOutputDevice(fone, true);
        ShadowLooper.idleMainLooper();
        assertEquals("window.quartzFone && quartzFone(true)", a.ultimoScript());
    }

    @Test
    public void pedirNotificacoes() throws Exception {
        ShadowActivity sa = shadowOf(a.app);
        // The false argument means the request is not forced.
        a.ponte("pedirNotificacoes", false);
        ShadowActivity.PermissionsRequest pedido = sa.getLastRequestedPermission();
        // Clears the started activities, so the later null check only sees what the second and
        // third calls start.
        sa.clearNextStartedActivities();
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, pedido.requestedPermissions);
        a.app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denial is stored in the Resumo preferences under "recusouAvisos", which is what
        // later calls consult.
        assertTrue(Resumo.prefs(a.ctx).getBoolean("recusouAvisos", false));

        // Sem forçar, o segundo pedido não faz nada.
        a.ponte("pedirNotificacoes", false);
        // assertSame on the same request object proves that no new permission request was made.
        assertSame(pedido, sa.getLastRequestedPermission());
        assertNull(sa.getNextStartedActivity());

        // Forçado depois da recusa, abre os ajustes de notificação do app.
        a.ponte("pedirNotificacoes", true);
        assertSame(pedido, sa.getLastRequestedPermission());
        Intent ajustes = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
        assertEquals(a.ctx.getPackageName(), ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void modoFoco() throws Exception {
        NotificationManager nm = (NotificationManager) a.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager snm = shadowOf(nm);
        // Without notification-policy access, podeSilenciar answers false, pedirSilencio opens the
        // policy-access settings, and silenciar answers "sem-permissao".
        assertEquals(false, a.ponte("podeSilenciar"));
        a.ponte("pedirSilencio");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(a.app).getNextStartedActivity().getAction());
        assertEquals("sem-permissao", a.ponte("silenciar", true));

        // Com o acesso dado, a volta ao app aplica o silêncio pedido.
        snm.setNotificationPolicyAccessGranted(true);
        // The user's own filter is set to PRIORITY before the app silences anything, so the later
        // steps can check that it is restored.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(true, a.ponte("podeSilenciar"));
        // Leaving and returning to the app applies the requested silence on resume, which switches
        // the filter to ALARMS.
        a.controle.pause().stop();
        a.controle.restart().start().resume();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());

        // Em segundo plano volta o filtro do usuário; ao voltar, silêncio de novo.
        a.controle.pause().stop();
        // Stopping the activity puts the user's PRIORITY filter back while the app is in the
        // background.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        a.controle.restart().start().resume();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());

        // silenciar(false) answers "ok" and leaves the user's filter in place even though the
        // activity is still resumed.
        assertEquals("ok", a.ponte("silenciar", false));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void telaCheia() throws Exception {
        // The three flags are tested together, and each check masks with cheia, so other
        // visibility flags the activity may set do not affect it.
        int cheia = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        a.ponte("telaCheia", true);
        assertEquals(cheia, a.app.getWindow().getDecorView().getSystemUiVisibility() & cheia);
        assertTrue((a.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a.ponte("telaCheia", false);
        assertEquals(0, a.app.getWindow().getDecorView().getSystemUiVisibility() & cheia);
        assertEquals(0, a.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void linkProfundo() throws Exception {
        // The link contains slashes and a double quote, so the test also covers how the URL is
        // escaped for the page.
        AppAberto l = new AppAberto("quartzacademy://aula/2?o=\"x\"");
        // Before the page finishes loading, the link is held back rather than sent to a page that
        // cannot receive it yet.
        assertFalse(l.ultimoScript().contains("quartzRetorno"));
        l.carregou();
        // The URL is sent as a JSON-style string: each / becomes \/ and each " becomes \", and the
        // Java literal doubles those backslashes.
        assertEquals("window.quartzRetorno && quartzRetorno(\"quartzacademy:\\/\\/aula\\/2?o=\\\"x\\\"\")", l.ultimoScript());

        // Com o app aberto, o link chega por onNewIntent e vai na hora; outro esquema não vai.
        ActivityInfo info = a.ctx.getPackageManager().getActivityInfo(new ComponentName(a.ctx, MainActivity.class), 0);
        // With singleTask, a running activity receives later links through onNewIntent instead of
        // a new instance being created.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        l.controle.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quartzacademy://fim")));
        assertEquals("window.quartzRetorno && quartzRetorno(\"quartzacademy:\\/\\/fim\")", l.ultimoScript());
        // An https link leaves the last script unchanged, so only links in the app's own scheme
        // are forwarded to the page.
        l.controle.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://exemplo.com.br/")));
        assertEquals("window.quartzRetorno && quartzRetorno(\"quartzacademy:\\/\\/fim\")", l.ultimoScript());
    }

    @Test
    public void voltar() {
        a.app.onBackPressed();
        // Back is first offered to the page; the script answers false when the page defines no
        // quartzVoltar.
        assertEquals("window.quartzVoltar ? quartzVoltar() : false", a.ultimoScript());
        // The answer "true" means the page handled back, so the task stays in front.
        a.sw.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(a.app).isTaskMovedToBack());
        a.app.onBackPressed();
        // Any answer other than "true", here "null", makes the activity move the task to the back.
        a.sw.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(a.app).isTaskMovedToBack());
    }

    @Test
    public void escolherArquivo() {
        List<Uri[]> respostas = new ArrayList<>();
        ValueCallback<Uri[]> cb = respostas::add;
        // Only createIntent matters to the activity here; it is the intent the activity starts for
        // a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        ShadowActivity sa = shadowOf(a.app);
        // Returning true tells the WebView that the app takes ownership of answering the callback.
        assertTrue(a.sw.getWebChromeClient().onShowFileChooser(a.web, cb, params));
        Intent escolha = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, escolha.getAction());
        Uri arquivo = Uri.parse("content://docs/1");
        // The result is delivered twice, but only one response is recorded, so the callback is
        // answered once and then dropped.
        sa.receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(arquivo));
        sa.receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(arquivo));
        assertEquals(1, respostas.size());
        assertArrayEquals(new Uri[] {arquivo}, respostas.get(0));

        // Cancelada, a escolha responde null.
        a.sw.getWebChromeClient().onShowFileChooser(a.web, cb, params);
        // A cancelled result passes through parseFileChooserResult in the test provider, which
        // returns null for anything other than RESULT_OK.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, respostas.size());
        assertNull(respostas.get(1));
    }

    @Test
    public void linksEEstado() {
        // An https URL returns true, so the WebView does not load it, and the activity opens it
        // externally with ACTION_VIEW.
        assertTrue(a.sw.getWebViewClient().shouldOverrideUrlLoading(a.web, "https://pt.wikipedia.org/"));
        Intent fora = shadowOf(a.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://pt.wikipedia.org/", fora.getDataString());
        // The packaged page returns false, so the WebView loads it itself and no activity starts.
        assertFalse(a.sw.getWebViewClient().shouldOverrideUrlLoading(a.web, "file:///android_asset/src/index.html"));
        assertNull(shadowOf(a.app).getNextStartedActivity());

        // Recriada (ao girar a tela), a WebView volta ao ponto em que estava.
        a.sw.pushEntryToHistory("file:///android_asset/src/index.html#aula");
        // recreate destroys the old activity and builds a new one from the saved state, so the
        // WebView must be looked up again on the new instance.
        a.controle.recreate();
        WebView nova = AppAberto.webDe(a.controle.get());
        assertEquals("file:///android_asset/src/index.html#aula", nova.getUrl());
    }
}
