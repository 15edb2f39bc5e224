/*
 * Keeps a small marker file with fixed content in the plugin data folder. verifyMarker returns
 * false when the path is absent and throws when it exists but is not a regular, non-link file
 * holding exactly the expected bytes. ensureMarker creates the marker by writing a uniquely named
 * staging file, forcing it to disk and moving it into place, and then verifies the result again.
 * Creation runs under a static lock shared by all instances, and permissions are narrowed to owner
 * read/write wherever the file system supports POSIX permissions.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * Owns the durable marker that lets ReplayCore recognise its own schema-bound
 * configuration.
 */
public final class ManagedConfigMarker
{
	public static final String MARKER_FILE_NAME = "managed-config-authority-v1";

	/**
	 * Static, so creation is serialized across every instance in the process, unlike the
	 * synchronized methods, which lock only their own instance.
	 */
	private static final Object LOCK = new Object();
	private static final byte[] MARKER_CONTENT =
			"replaycore-managed-configuration-v1\n".getBytes(StandardCharsets.US_ASCII);
	private static final Set<PosixFilePermission> OWNER_ONLY_PERMISSIONS =
			EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

	private final Path markerFile;

	public ManagedConfigMarker(Path dataFolder)
	{
		if (dataFolder == null)
		{
			throw new IllegalArgumentException("dataFolder must not be null");
		}
		this.markerFile = dataFolder.resolve(MARKER_FILE_NAME);
	}

	/**
	 * @return true only when an exact, regular, non-symbolic-link marker exists
	 * @throws IOException if the marker exists but is not the canonical marker
	 */
	public synchronized boolean verifyMarker() throws IOException
	{
		if (!Files.exists(this.markerFile, LinkOption.NOFOLLOW_LINKS))
		{
			return false;
		}
		// The size check comes before reading, so an oversized file is rejected without being read
		// into memory.
		if (!Files.isRegularFile(this.markerFile, LinkOption.NOFOLLOW_LINKS)
				|| Files.isSymbolicLink(this.markerFile)
				|| Files.size(this.markerFile) != MARKER_CONTENT.length)
		{
			throw invalidMarkerError();
		}
		// Permissions are tightened before the content is read, so a marker that verifies is left
		// owner-only.
		securePermissions(this.markerFile);
		byte[] content = Files.readAllBytes(this.markerFile);
		try
		{
			if (!Arrays.equals(content, MARKER_CONTENT))
			{
				throw invalidMarkerError();
			}
		}
		finally
		{
			// The read buffer is zeroed whether or not the comparison passes.
			Arrays.fill(content, (byte) 0);
		}
		return true;
	}

	/**
	 * Creates the marker, or verifies an already-created marker, under the
	 * process-local marker lock.
	 *
	 * @throws IOException if the marker cannot be made trustworthy
	 */
	public synchronized void ensureMarker() throws IOException
	{
		synchronized (LOCK)
		{
			if (this.verifyMarker())
			{
				return;
			}

			Path parent = this.markerFile.getParent();
			Files.createDirectories(parent);
			// A random name keeps concurrent creators and leftover staging files from colliding.
			Path staging = parent.resolve(MARKER_FILE_NAME + "."
					+ UUID.randomUUID().toString() + ".tmp");
			try
			{
				writeFile(staging, MARKER_CONTENT);
				try
				{
					Files.move(staging, this.markerFile, StandardCopyOption.ATOMIC_MOVE);
				}
				catch (AtomicMoveNotSupportedException ignored)
				{
					try
					{
						// Without atomic moves, a plain move fails with FileAlreadyExistsException
						// if another creator placed a marker first.
						Files.move(staging, this.markerFile);
					}
					catch (FileAlreadyExistsException ignoredAgain)
					{
						// verifyMarker below determines whether the raced file is canonical.
					}
				}
				catch (FileAlreadyExistsException ignored)
				{
					// verifyMarker below determines whether the raced file is canonical.
				}
				catch (IOException exception)
				{
					// Other move errors are tolerated only when a valid marker now exists at the
					// target.
					if (!Files.exists(this.markerFile, LinkOption.NOFOLLOW_LINKS)
							|| !this.verifyMarker())
					{
						throw exception;
					}
				}
				// Re-verifies on every path, so a marker placed by a competing creator must also
				// be canonical.
				if (!this.verifyMarker())
				{
					throw invalidMarkerError();
				}
			}
			finally
			{
				// Removes the staging file on every path; after a successful move it no longer
				// exists and nothing happens.
				Files.deleteIfExists(staging);
			}
		}
	}

	private static void writeFile(Path path, byte[] content) throws IOException
	{
		try
		{
			// createFile fails if the path already exists; the plain call is the fallback for file
			// systems without POSIX attributes.
			Files.createFile(path, PosixFilePermissions.asFileAttribute(OWNER_ONLY_PERMISSIONS));
		}
		catch (UnsupportedOperationException ignored)
		{
			Files.createFile(path);
		}

		FileChannel channel = FileChannel.open(path,
				StandardOpenOption.WRITE);
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(content);
			while (buffer.hasRemaining())
			{
				// Loops because a single channel write may write only part of the buffer;
				// force(true) then flushes content and metadata before the move.
				channel.write(buffer);
			}
			channel.force(true);
		}
		finally
		{
			channel.close();
		}
	}

	private static void securePermissions(Path path) throws IOException
	{
		try
		{
			Files.setPosixFilePermissions(path, OWNER_ONLY_PERMISSIONS);
			// Reads the permissions back, and throws if they differ from owner read/write after
			// being set.
			if (!Files.getPosixFilePermissions(path).equals(OWNER_ONLY_PERMISSIONS))
			{
				throw new IOException("could not secure the managed configuration authority marker");
			}
		}
		catch (UnsupportedOperationException ignored)
		{
			// POSIX permissions are not supported on this file system.
		}
	}

	private static IOException invalidMarkerError()
	{
		return new IOException("the managed configuration authority marker is invalid; "
				+ "restore the plugin data folder from a trusted backup before recording");
	}
}
