/*
 * Builds the image URL for a program's card or banner. A program name becomes a file name, with
 * spaces turned to underscores and a card or banner suffix added. That file name is placed under a
 * fixed host path, and the resulting URL is swapped for a replacement from a static table. The
 * chosen URL is resized to the device width and then passed to the secret settings content URL
 * lookup. A URL missing from the table is logged as an error, then resized and used as it is.
 */
package com.tellalio.android.argus.workoutplan.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.DeviceUtils;
import com.tellalio.android.argus.utils.picasso.GoogleImageResizer;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;

import java.io.File;
import java.util.HashMap;

public class ProgramImageHandler
{
	
	private static final String TAG = "ProgramImageHandler";
	
	
	private static final String PROGRAM_INTRO_CARDS = "program-intro-cards";
	private static final String FILE_FORMAT = "-Card.png";
	private static final String BANNER_FORMAT = "-Banner.png";
	
	/**
	 * Sixteen entries: a card URL and a banner URL for each of eight program names. Keys must
	 * match the built URL exactly, including case. A program named Drop the Excuses matches only
	 * because its key also keeps the lowercase word the.
	 */
	private static HashMap<String, String> awsToGoogleImageMapping = new HashMap<String, String>();
	static
	{
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Bringing_Sexy_Back-Banner.png", "http://lh3.googleusercontent.com/K5nKfHjts9ZZQlU6k7uCzj0i6eS7TcNBQU1BVACkQRBXbZjeZNkmbAPJsygnM9Dj4Vwxp0fyNu32NnKU-PHE=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Born_To_Be_Strong-Banner.png", "http://lh3.googleusercontent.com/3zA55YxmVsY33Y6IP_rYndFivq8t74C1Puz4UrBqHm3LknPVKQmDtXd8vBZFB230cbHaSqS7etYse5dNa_AwXQ=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Look_Great_Naked-Banner.png", "http://lh3.googleusercontent.com/eQ5RuARHyHehm4vGLsCvYTUkwQ5ZliliSDXjDSupPONn_tv3j5o_fVk1WxqCtXX38D3JPBzF6kSQVEj7hk6m2g=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Pursuit_Of_Strength-Banner.png", "http://lh3.googleusercontent.com/H5dYtZ_3Z5cLG1rDylqCA1_kyxlTR8qia-NSi_SDyKq7sS87TUZL7utRtbEyV6XI_grXsllMW_0HkR-6nqHolw=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Drop_the_Excuses-Card.png", "http://lh3.googleusercontent.com/jGICvKbLnFBuOZpoFnbAcYVIgW0WryjYIoPtb1-wmNuWGXHtmjzLnU6T2sw5yRFRzb4lFG-qTvEnxYYvy3qfdEA=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Sexy_To_The_Core-Card.png", "http://lh3.googleusercontent.com/VahD5e5vjVauJc3Wn_flPrRCyeBfPxAabdyECjvt6k1JpeVoX4I1L4aOnPi3dsuD26la3fQJczN3px9Vo1vav0Q=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Bringing_Sexy_Back-Card.png", "http://lh3.googleusercontent.com/hxpA1jV4DCc0Goh6Woa2GBH1FZAxLV_TTZ8ttTDiaRtNt5gypEbtcygl9RVOxKYu82FT_hYxs8EcKKJPKRrQlA=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Birth_Of_A_New_You-Card.png", "http://lh3.googleusercontent.com/Fl02Q1VWugfSw09L-WAth78eZbM4GxX6kmh-hSdSxuYkdw4Qjifh6saNQ_L2yAyXKXtqdG1Y-muPykH4kUJpfA=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Born_To_Be_Strong-Card.png", "http://lh3.googleusercontent.com/yDeY9X9n30brSNEbc2mHbk1AyXW_bfGS2f2qcZIc6-VjSpzNc1W6uSIGD0dqBTbGWlDlFzJSVovE-Wp4S6dQ0Q=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Train_Mean_Get_Lean-Card.png", "http://lh3.googleusercontent.com/aSdxPDgwFC5XcUFsjmdVvC0whTRHy9dw_UtFvMcec0VdV-78xguGR-NlEXhzGqJweEsIcxTbiGV7EtzwsOob4Q=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Look_Great_Naked-Card.png", "http://lh3.googleusercontent.com/ghBVvar9vXXbbkhxivW6DNdAiKJNayu1cX3lZAxIdruOhECnI8qCnq2Zk5ScpAW9QUbkOGGlJjMojjHLrDz9Iz4=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Pursuit_Of_Strength-Card.png", "http://lh3.googleusercontent.com/JByOZe98a4hLGCsQlTP0hG69RSLYEkBJpoMJyGNHuXYY9PvpoY9xVLfrH2EcnJZSjhbdQNij1Zbm2mv3MNtC=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Drop_the_Excuses-Banner.png", "http://lh3.googleusercontent.com/yXSEUDmzEMI6NllKf1csIE5ycIWmC5usxVxw9ids0Iw9AULEC4gHlHyaLGCoyBvietZ29HscKlHA9W4CP-lav-A=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Sexy_To_The_Core-Banner.png", "http://lh3.googleusercontent.com/VpJO4ZYd_0GMwJvPbTE6IJzFAw1Dsa9Qjl7uNW1CLSJyfk909ez_tFSizXN27F9qMQ7TMgX5XZMDpCRlUvldrA=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Birth_Of_A_New_You-Banner.png", "http://lh3.googleusercontent.com/BcdGEXgcxSo26WnvweIx--x99PykJs19ijJ7uuc55G-DhjC6rQoJeKMkAazPLALh7B47B0uOKN4qMTjfp_wa=s0");
		awsToGoogleImageMapping.put("http://media-store.example/workout_programs/program-intro-cards/Train_Mean_Get_Lean-Banner.png", "http://lh3.googleusercontent.com/q0iLNTU1Q3__kb8YPuUY3iSjVrsa69WfhT19DGsI8UIFD-1Lm4uxmOXGchezQpdJ7aVmo3cheU_lqWQws-r3lQ=s0");
	}

	
	/**
	 * Always builds the banner URL. Card URLs come from getProgramFileNameCard passed to the
	 * String overload.
	 */
	public static String createProgramPhotoUrl(DataProgram program)
	{
		String fileName = getProgramFileName(program);
		return createProgramPhotoUrl(fileName);
	}
	
	public static String createProgramPhotoUrl(String programName)
	{
        // The argument must already be a file name, such as Born_To_Be_Strong-Card.png, not a
        // display name. File.separator supplies the slash used in the table keys on Android.
        String url = "http://media-store.example/workout_programs/" + PROGRAM_INTRO_CARDS +
                File.separator + programName;
		
        // get the image url from the map
		String mappedUrl = "";
		// An unmapped URL leaves mappedUrl as the empty string.
		if (awsToGoogleImageMapping.containsKey(url))
		{
            mappedUrl = awsToGoogleImageMapping.get(url.trim());
		}
		
		// An empty result means the URL is not in the table. The error is logged with a stack
		// trace, and the method carries on.
		if (TextUtils.isEmpty(mappedUrl))
		{
			Log.e(TAG, url, new RuntimeException("No mapping found to file: " + url));
		}
		
		// resize the image to the device screen width
		if (TextUtils.isEmpty(mappedUrl))
             mappedUrl = resizeMappedUrl(url);
		else
            mappedUrl = resizeMappedUrl(mappedUrl);
		
		// from the content host of the secret settings, where one is set
		return SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext()).getContentUrl(mappedUrl);
	}

    private static String resizeMappedUrl(String mappedUrl) {
        int deviceWidth = DeviceUtils.getDeviceWidthPortait();
        return GoogleImageResizer.resizeImage(mappedUrl, deviceWidth);
    }

    public static String getProgramFileName(DataProgram program)
	{
		// Spaces become underscores and the banner suffix is added; for example, Born To Be Strong
		// gives Born_To_Be_Strong-Banner.png. Other characters and their case are kept as they
		// are.
		return program.programName.replace(" ", "_") + BANNER_FORMAT;
	}

    public static String getProgramFileNameCard(DataProgram prog)
    {
        // Same rule with the card suffix; for example, Look Great Naked gives
        // Look_Great_Naked-Card.png.
        return prog.programName.replace(" ", "_") + FILE_FORMAT;
    }
}
