package com.java.homerosoftware;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keeps the splash up for at least SPLASH_DELAY and also waits for the update check before moving
 * on.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DELAY = 4000; // 4 segundos
    private Handler handler;
    private boolean updateCheckCompleted = false;
    private boolean splashTimerCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_App_Splash);
        setContentView(R.layout.splash_screen);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        // Created on the main thread, so the timer runs there. UpdateChecker callbacks also arrive
        // there, so both flags are only touched on one thread.
        handler = new Handler();

        ImageView logo = findViewById(R.id.logo);

        // Iniciar temporizador de 4 segundos
        startSplashTimer();

        // Verificar actualizaciones al mismo tiempo
        checkForUpdates();
    }

    private void startSplashTimer() {
        handler.postDelayed(() -> {
            splashTimerCompleted = true;
            tryToProceedToMainActivity();
        }, SPLASH_DELAY);
    }

    private void checkForUpdates() {
        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.checkForUpdate(new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateCheckComplete(boolean updateAvailable) {
                // When an update is found, this path does not advance. The dialog's buttons decide
                // what happens next.
                if (!updateAvailable) {
                    updateCheckCompleted = true;
                    // Solo si no hay actualización, intentamos avanzar
                    tryToProceedToMainActivity();
                }
                // Si hay actualización, el diálogo se muestra y el usuario decide
            }

            @Override
            public void onError(String error) {
                // En caso de error, tratamos como si no hubiera actualización
                updateCheckCompleted = true;
                // Errors count as "no update", so a failed network check never blocks startup.
                tryToProceedToMainActivity();
            }
        });
    }

    /**
     * Both the timer and the update check call this. Whichever finishes second advances, so their
     * order does not matter.
     */
    private void tryToProceedToMainActivity() {
        // Solo vamos a MainActivity cuando AMBOS: temporizador terminó Y verificación completada
        if (splashTimerCompleted && updateCheckCompleted) {
            goToMainActivity();
        }
    }

    /**
     * Public so UpdateChecker can continue from its dialog. The isFinishing guard turns repeat
     * calls after finish() into no-ops.
     */
    public void goToMainActivity() {
        // Evitar que se ejecute múltiples veces
        if (!isFinishing()) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);

            // Transición suave
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Removing the pending timer stops it from starting MainActivity after the splash is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        // Limpiar handler al destruir
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
