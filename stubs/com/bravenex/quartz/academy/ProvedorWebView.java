package com.bravenex.quartz.academy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in, só para os testes, do provedor da WebView do aparelho (o WebView do sistema, que o
 * Robolectric não tem). Responde apenas o que o app alcança pela API do Android:
 * WebChromeClient.FileChooserParams.parseResult, que traduz o resultado do seletor de arquivos.
 */
final class ProvedorWebView {

    private ProvedorWebView() {}

    static void instalar() {
        ClassLoader cl = WebViewFactoryProvider.class.getClassLoader();
        Object estaticos = Proxy.newProxyInstance(cl, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (p, m, args) -> "parseFileChooserResult".equals(m.getName())
                        ? escolhidos((Integer) args[0], (Intent) args[1]) : null);
        // Every provider method except getStatics returns null here, including the ones that
        // create WebView backends, unlike the system WebView provider, which builds real backends.
        Object provedor = Proxy.newProxyInstance(cl, new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, args) -> "getStatics".equals(m.getName()) ? estaticos : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provedor);
    }

    /** Cancelado ou sem dados: null; senão os arquivos escolhidos. */
    private static Uri[] escolhidos(int resultado, Intent dados) {
        if (resultado != Activity.RESULT_OK || dados == null) return null;
        if (dados.getClipData() != null) {
            Uri[] us = new Uri[dados.getClipData().getItemCount()];
            for (int i = 0; i < us.length; i++) us[i] = dados.getClipData().getItemAt(i).getUri();
            return us;
        }
        return dados.getData() == null ? null : new Uri[] {dados.getData()};
    }
}
