package com.priterel.profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public abstract class ProfilesHelper {
	public static final String INF_FILE = ".profile.inf";
	
	public abstract void deleteProfile(Profile p) throws IOException;

	public abstract Profile getProfile(String id) throws IOException;

	public abstract void createProfile(Profile profile);

	public abstract List<Profile> getProfiles();

	public abstract Profile getActiveProfile();

	public abstract Profile setActiveProfile(String profileId);

	/**
	 * The file holds four UTF-8 lines: id, language code, name and creation time. The text "null"
	 * reads back as a null code, because that is what writeProfileInfo writes for one. A missing
	 * or non-numeric time line makes parseLong throw; the stream is closed either way.
	 */
	public Profile readProfileInfo(InputStream is) throws IOException  {
		Profile profile = new Profile();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			profile.setId(br.readLine());
			String line = br.readLine();
			if("null".equals(line)) {
				profile.setLanCode(null);
			} else {
				profile.setLanCode(line);
			}
			profile.setName(br.readLine());
			profile.setCreationTime(Long.parseLong(br.readLine()));
		} finally {
			br.close();
		}
		return profile;
	}

	/**
	 * Writes the four lines that readProfileInfo expects. Closing the writer also closes out.
	 */
	public void writeProfileInfo(OutputStream out, Profile profile) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(profile.getId() + "\n");
		writer.write(profile.getLanCode() + "\n");
		writer.write(profile.getName() + "\n");
		writer.write(profile.getCreationTime() + "\n");
		writer.close();
	}

	public abstract String generateProfileId();

}
