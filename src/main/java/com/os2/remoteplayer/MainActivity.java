package com.os2.remoteplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.squareup.picasso.Picasso;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    PlayerView playerView;
    private SimpleExoPlayer player;
    private boolean playWhenReady = true;
    private TextView textView;
    private ProgressBar pgsBar;
    private PlaybackStateListener playbackStateListener;
    private ImageView imageView;
    String codigo;///GUARDA EL CODIGO DE LA TV
    int contador_videos;
    String url_def="";
    String url_repro;//GUARDA LA URL QUE SE ESTA REPRODUCIENDO
    String url_pausa;//GUARDA LA URL QUE SE REPRODUCIA AL PAUSAR, PARA RETOMARLA AL VOLVER
    private RequestQueue queue2;
    boolean isPlay=false;
    private Socket mSocket;
    {

        try {
            mSocket = IO.socket("https://media-server.example:3000");//CREA EL SOCKET DEL SERVIDOR
        } catch (URISyntaxException e) {}
    }
    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen stays on for as long as this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//NUNCA APAGAR LA PANTALLA
        textView=findViewById(R.id.texto);
        pgsBar=findViewById(R.id.pBar);
        imageView=findViewById(R.id.imagen_fondo);
        pgsBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor myEditor = prefs.edit();
        codigo = prefs.getString("code", "vacio");//BUSCO EL CODIGO QUE DEBI GUARDAR ANTERIORMENTE PARA SABER QUE VIDEO REPRODUCIR
        // The default "vacio" marks that no code was stored yet. On that first launch the new code
        // is saved, shown and asked for, and no socket listener is registered.
        if(codigo.equals("vacio")){//PREGUNTO SI NO LO GUARDE ES DECIR SI ES LA PRIMERA VEZ QUE SE ABRE LA APP
            pgsBar.setVisibility(View.GONE);//ESCONDO LA BARRA DE CARGA SE MANTIENE EN VACIO
            Random rnd = new SecureRandom();
            // nextInt(800001) returns 0 to 800000, so the code is always 100000 to 900000 and
            // always has six digits.
            int cod = 100000 + rnd.nextInt(800001);//CREO UN CODIGO DE 6 DIGITOS
            codigo = String.valueOf(cod);
            myEditor.putString("code", String.valueOf(cod));//EL CODIGO SE GUARDA Y SE MUESTRA EN TEXTVIEW PARA QUE SE PUEDA AGREGAR LA PANTALLA
            myEditor.commit();
        }else{
            mSocket.connect();
            // The event name carries the TV code, so with code 123456 this screen only hears
            // "boton_123456".
            mSocket.on("boton_"+codigo ,onNewMessage);//ESCUCHA SI EL SERVIDOR MANDO ALGUN MENSAJE
        }
        if(!prefs.getString("imagen", "vacio").equals("vacio")){
            Picasso.get().load(prefs.getString("imagen", "vacio")).into(imageView);
        }
        textView.setText(prefs.getString("code", "vacio"));//ESCRIBO EL CODIGO DE LA TELEVISION QUE LEI ANTERIORMENTE
        playerView = findViewById(R.id.video_view);
        playbackStateListener = new PlaybackStateListener();//REPRODUCCION DE VIDEO
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
            // iniciar runs in both branches and does not wait for the permission answer, which
            // arrives asynchronously.
            iniciar();
        }else{
            iniciar();
        }

    }

    public void iniciar(){///INICIA LA PRIMERA LEXTURA SI TIENE VALOR EN EL CODIGO SE ESCONDE Y DEBE PEDIR LA DIRECCION AL SERVIDOR SI NO EL TEXTVIEW SE MUESTRA SOLO EL VALOR VACIO
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor myEditor = prefs.edit();
        if(!prefs.getString("code", "vacio").equals("vacio")){//SI YA TIENE CODIGO PIDE LA DIRECCION AL SERVIDOR
            textView.setVisibility(View.GONE);
            // One queue serves every retry, so its threads are started only once.
            if(queue2 == null){
                queue2 = Volley.newRequestQueue(this);
            }
            final String url2="https://media-server.example/get_stream2.php?id="+codigo;
            StringRequest postRequest2= new StringRequest(Request.Method.GET, url2,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("entro", response);
                            try {
                                JSONObject obj_gen = new JSONObject(response);
                                String url=obj_gen.getString("stream");
                                // The server sends the string "false" when no stream is assigned.
                                // In that case the code text is shown again so the screen can be
                                // linked.
                                if(!url.equals("false")){
                                    imageView.setVisibility(View.GONE);
                                    initializePlayer(url);
                                    // url_def is the address that play, end of media and player
                                    // errors restart with.
                                    url_def=url;
                                    // The image URL is saved so the next launch can show it as the
                                    // background before any stream loads.
                                    myEditor.putString("imagen", "https://media-server.example/img/"+obj_gen.getString("img"));
                                    myEditor.commit();
                                }else{
                                    textView.setVisibility(View.VISIBLE);
                                    pgsBar.setVisibility(View.GONE);
                                }
                                // reboot is a comma-separated list of "HH:mm" times, for example
                                // "03:00,15:30". An empty string means no scheduled restart.
                                // getString throws JSONException when the key is absent, and that
                                // skips this step.
                                String reboot=obj_gen.getString("reboot");
                                if(!reboot.equals("")){
                                    String[] horas=reboot.split(",");
                                    reboot(horas);///LLAMA A FUNCION DE REINICIO EL PRIMER PARAMETRO DEBE SER UN ARRGLO CON LAS HORAS
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("No entro", "error");
                            // On any network or HTTP error the request is retried every 3 seconds,
                            // with no limit.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    iniciar();
                                }
                            }, 3000);
                        }
                    }
            );
            queue2.add(postRequest2);
        }
    }

    private void initializePlayer(String urlRepro) {//FUNCION DE CARGA DE CONFIGURACION DE EXOPLAYER ACEPTA MP4 Y STREAM HLS
        url_repro=urlRepro;
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // HLS is chosen by a substring match on "m3u8". Every other URL goes to ExoPlayer as a
        // plain media item.
        if(urlRepro.contains("m3u8")){
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(MediaItem.fromUri(urlRepro));
            player.setMediaSource(mediaSource);
        }else{
            MediaItem mediaItem = MediaItem.fromUri(urlRepro);
            player.setMediaItem(mediaItem);
        }
        player.setPlayWhenReady(playWhenReady);
        player.addListener(playbackStateListener);
        player.prepare();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the immersive flags are set again after the activity comes
        // back.
        hideSystemUi();
        // A player released by onPause is built again with the URL it was playing.
        if(player == null && url_pausa != null){
            initializePlayer(url_pausa);
        }
        url_pausa = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player != null){
            url_pausa = url_repro;
        }
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A finished screen hears no more commands and makes no more requests.
        mSocket.off("boton_"+codigo, onNewMessage);
        mSocket.disconnect();
        queue2.stop();
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void releasePlayer() {//LIBERA EXOPLAYER
        if (player != null) {
            // The play-when-ready flag is kept so the next initializePlayer resumes in the same
            // mode.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // Setting player to null makes later calls harmless, since both onPause and onStop
            // release.
            player = null;
        }
    }

    private class PlaybackStateListener implements Player.Listener {//DETECTA EL ESTADO DEL VIDEO

        @Override
        public void onPlaybackStateChanged(int playbackState) {////// POSIBES ESTATUS EN QUE SE ENCUENTRA EL REPRODUCTOR
            String estado;////// 1 ERROR  ,  2 CARGA  ,  3 REPRODUCE,   4 TERMINADO,   ?? STREAM OFF
            Log.e("ESTADO:", String.valueOf(playbackState));
            switch (playbackState){
                case ExoPlayer.STATE_READY:
                    estado="Reproduciendo";
                    // A URL containing "mp4" is reported as "Stream Off" even while it plays.
                    if(url_repro.contains("mp4")){//PREGUNTO SI ES DE TIPO MP4
                        estado="Stream Off";
                    }
                    isPlay=true;
                    pgsBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    estado="Cargando";
                    isPlay=true;
                    pgsBar.setVisibility(View.VISIBLE);
                    break;
                // When the media ends, playback restarts from url_def, so the content loops.
                case ExoPlayer.STATE_ENDED:
                    releasePlayer();
                    isPlay=false;
                    estado="Finalizo";
                    initializePlayer(url_def);
                    break;
                case ExoPlayer.STATE_IDLE:
                    releasePlayer();
                    isPlay=false;
                    estado="Error";
                    reproduce_error();
                    break;
                default:
                    releasePlayer();
                    isPlay=false;
                    estado="Error desconocido";
                    reproduce_error();
                    break;
            }
            // The status goes out as "<estado>_<codigo>", for example "Reproduciendo_123456".
            mSocket.emit("estado", estado+"_"+codigo);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            releasePlayer();
            Log.e("Error", "Se reproducire si no esta reproduciendo");
            initializePlayer(url_def);
            // ExoPlayer 2.19 drops the STATE_IDLE change that follows an error once the player is
            // released, so it is handed on here as older versions did: "Error" is reported.
            onPlaybackStateChanged(ExoPlayer.STATE_IDLE);
        }
    }

    public void reproduce_error(){
        imageView.setVisibility(View.VISIBLE);
        // Both callers set isPlay to false first, so from those paths the player is always rebuilt
        // with url_repro.
        if(!isPlay){
            initializePlayer(url_repro);
        }
    }

    public void reboot(final String[] horas){//FINALIZA EL APP EN HORAS ESPECIFICAS DEL DIA
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The clock is compared at minute precision in 24-hour form, so each entry in
                // horas must match exactly, for example "07:05".
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                String date = dateFormat.format(Calendar.getInstance().getTime());
                for (int i=0;i<horas.length;i++) {
                    if(horas[i].equals(date)){//obtiene la hora actual y compara si es igua a alguna de las horas programadas
                        Log.e("DATE", "Reiniciar ahora "+date);
                        finish();
                    }else{
                        Log.e("DATE", date);
                    }
                }
                // The method schedules itself again, so the check repeats about every 60 seconds
                // until the activity finishes or is destroyed.
                if(!isFinishing() && !isDestroyed()){
                    reboot(horas);//COMPARA CADA 1 MINUTO
                }
            }
        }, 60000);
    }

    private Emitter.Listener onNewMessage = new Emitter.Listener() {/////ESCUCHA ALGUN CAMBIO EN EL SERVIDOR
        @Override
        public void call(final Object... args) {
            // Socket events arrive off the main thread. Views and the player must be touched on
            // the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {////////////////////////FUNCION PRINCIPAL SI SE MANDA ALGO AL SERVIDOR
                @SuppressLint("LongLogTag")
                @Override
                public void run() {
                    String data = String.valueOf(args[0]);//ALMACENA LOS DATOS ENVIADOS AL SERVIDOR
                    Log.e("SE ESCUCHO", data);
                    // Only the exact words stop, play, reboot and exit are commands. "exit" does
                    // nothing.
                    switch (data) {
                        case "stop":
                            releasePlayer();
                            mSocket.emit("estado", "Detenido_"+codigo);
                            imageView.setVisibility(View.VISIBLE);
                            break;
                        case "play":
                            releasePlayer();
                            imageView.setVisibility(View.GONE);
                            initializePlayer(url_def);
                            break;
                        case "reboot":
                            finish();//FINALIZA EL APP
                            break;
                        case "exit":
                            break;
                    }
                    // This check runs after the switch. Any message containing "http" becomes the
                    // new url_def and starts playing at once, and it is not saved across launches.
                    if(data.contains("http")){//SI RECIBE UNA URL TRATA DE REPRODUCIR
                        imageView.setVisibility(View.GONE);
                        releasePlayer();
                        url_def=data;
                        initializePlayer(url_def);
                    }
                }
            });
        }
    };



}
