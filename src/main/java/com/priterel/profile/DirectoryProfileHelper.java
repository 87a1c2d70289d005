/*
 * Keeps profiles as subfolders of a public folder, each holding an info file that is read and
 * written in the parent class's line format. Listing scans those subfolders, deletes any that lack
 * an info file unless the name starts with a dot, and creates a "default" profile when none was
 * read. Read and write failures are collected in a shared list instead of being thrown. Listing
 * and updating clear that list first, so callers should check it right after those calls.
 */
package com.priterel.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DirectoryProfileHelper extends ProfilesHelper {
	protected final File publicFolder;
	private List<Exception> exceptions = new ArrayList<Exception>();
	
	public DirectoryProfileHelper(File publicFolder) {
		this.publicFolder = publicFolder;
	}
	
	/**
	 * Deletes depth first, because a directory can only be deleted once its children are gone; a
	 * failed delete is ignored.
	 */
	public static void removeFolder(File file) {
		if (file.isDirectory()) {
			if (file.getName().equals(".") || file.getName().equals("..")) {
				return;
			}
			for (File f : file.listFiles()) {
				removeFolder(f);
			}
		}
		file.delete();
	}
	@Override
	public List<Profile> getProfiles() {
		exceptions.clear();
		boolean defaultFound = false;
		List<Profile> profiles = new ArrayList<Profile>();
		for(File file : publicFolder.listFiles())
		{
			if(!file.isDirectory()) {
				continue;
			}
			File inf = new File(file, INF_FILE);
			if(inf.exists()) {
				try {
					Profile profile = readProfileInfo(new FileInputStream(inf));
					profiles.add(profile);
					if(profile.getId().equals("default")) {
						defaultFound = true;
					}
				} catch(Exception e) {
					exceptions.add(e);
				}
			} else {
				// A dot-prefixed folder without an info file is kept; any other such folder is
				// deleted with its contents.
				if(!file.getName().startsWith(".")) {
					removeFolder(file);	
				}
			}
		}
		// If writing the default profile fails, the error goes to the exception list, but the
		// profile is still returned.
		if(!defaultFound) {
			Profile profile = new Profile();
			profile.setId("default");
			profile.setName("Default");
			profile.setLanCode("en");
			createProfile(profile);
			profiles.add(profile);
		}
		Collections.sort(profiles);
		return profiles;
	}
	
	@Override
	public Profile getProfile(String id) throws IOException {
		File file = new File(new File(publicFolder, id), INF_FILE);
		Profile profile;
		// Only "default" is created on demand; for any other missing id, the FileInputStream
		// constructor throws FileNotFoundException.
		if(!file.exists() && id.equals("default")) {
			profile = new Profile();
			profile.setId("default");
			profile.setName("Default");
			profile.setLanCode("en");
			createProfile(profile);
		} else {
			profile = readProfileInfo(new FileInputStream(file));
		}
		return profile;
	}

	public abstract File getActiveProfileFolder(String folder);
	
	@Override
	public void createProfile(Profile profile) {
		File file = new File(publicFolder, profile.getId());
		file.mkdirs();
		try {
			writeProfileInfo(new FileOutputStream(new File(file, INF_FILE)), profile);
			File profileFolder = new File(publicFolder, profile.getId());
			profileFolder.mkdirs();
			writeProfileInfo(new FileOutputStream(new File(profileFolder, INF_FILE)), profile);
		} catch (IOException e) {
			exceptions.add(e);
		}
	}

	public void updateProfile(Profile profile) {
		exceptions.clear();
		File file = new File(publicFolder, profile.getId());
		file.mkdirs();
		try {
			writeProfileInfo(new FileOutputStream(new File(file, INF_FILE)), profile);
		} catch (IOException e) {
			exceptions.add(e);
		}

	}
	
	/**
	 * Returns the live list, so later calls clear or extend what the caller holds.
	 */
	public List<Exception> getExceptions() {
		return exceptions;
	}
	
	@Override
	public void deleteProfile(Profile profile) throws IOException {
		File inf = new File(new File(publicFolder, profile.getId()), INF_FILE);
		inf.delete();
		removeFolder(new File(publicFolder, profile.getId()));
		removeFolder(new File(publicFolder, profile.getId()));
		(new File(publicFolder, profile.getId()+".removed")).createNewFile();
	}

	@Override
	public String generateProfileId() {
		// Takes the last six digits of the clock, then appends a counter until the name is free:
		// 1234567890123 gives "890123", then "890123_1", "890123_2".
		String prefix = ""+System.currentTimeMillis() % 1000000;
		String id = prefix;
		int i = 0;
		while(new File(publicFolder, id).exists()) {
			id = prefix + "_"+(++i);
		}
		return id;
	}
	
	/**
	 * Copies files in 8 KB chunks and deletes each source after copying; directories are recreated
	 * at the target, filled recursively, then deleted once empty.
	 */
	public void moveFolderContent(File folder, File newFolder) throws IOException {
		if(folder.isDirectory()) {
			if (folder.getName().equals(".") || folder.getName().equals("..")) {
				return;
			}
			if(!newFolder.exists()) {
				newFolder.mkdirs();
			}
			for(File file : folder.listFiles()) {
				moveFolderContent(file, new File(newFolder, file.getName()));
			}
		} else {
			FileInputStream fis = new FileInputStream(folder);
			FileOutputStream fos = new FileOutputStream(newFolder);
			byte[] buff = new byte[8192];
			while (true) {
				int r = fis.read(buff);
				if (r <= 0) {
					break;
				}
				fos.write(buff, 0, r);
			}
			fis.close();
			fos.close();
		}
		folder.delete();
		
	}
	public abstract Profile createProfile(String profileName, Language language);
	
}
