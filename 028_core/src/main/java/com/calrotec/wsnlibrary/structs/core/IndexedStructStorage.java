package com.calrotec.wsnlibrary.structs.core;

import com.calrotec.wsnlibrary.core.values.Value;
import com.calrotec.wsnlibrary.structs.core.elements.Block;
import com.calrotec.wsnlibrary.structs.core.elements.Element;
import com.calrotec.wsnlibrary.structs.core.elements.ElementPath;
import com.calrotec.wsnlibrary.structs.core.elements.ElementUtils;
import com.calrotec.wsnlibrary.structs.core.elements.Field;
import com.calrotec.wsnlibrary.structs.core.elements.NamedBlock;
import com.calrotec.wsnlibrary.structs.core.elements.Struct;
import com.calrotec.wsnlibrary.structs.core.elements.simple.SimpleBlock;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;

/**
 *
 * This class represent the storage for any type of messages. It has support for
 * defined index field.
 *
 */
public class IndexedStructStorage implements StructStorage
{
    /*
     * Storage - map of commands names and commands
     */
    private HashMap<String, Struct> commandsMap;
    /*
     * Index - map of IDs and commands names
     */
    private HashMap<Value, String> index;
    /*
     * Path which identifies ID field
     */
    private ElementPath indexFieldPath = null;
    /*
     * ID field offset
     */
    private int offset = -1;
    /**
     * Reusable key for index lookups, cloned from the first indexed field, so it has the same
     * value type as the index keys. It stays null until a command with an index field is added.
     */
    private Value indexValue = null;
    private ProducedParseController controller = new ProducedParseController();

    public IndexedStructStorage()
    {
        commandsMap = new HashMap<String, Struct>();
        index = new HashMap<Value, String>();
    }

    public ParseController getParseController()
    {
        return controller;
    }

    @Override
    public Struct getCommand(String name)
    {
        Struct command = getCommandWithoutClone(name);

        if (command != null)
            return (Struct) command.clone();

        return null;
    }

    @Override
    public Struct getCommandWithoutClone(String name)
    {
        return commandsMap.get(name);
    }

    @Override
    public Collection<Struct> getCommandCollection()
    {
        return commandsMap.values();
    }

    /**
     * Method returns a new instance of a commands indexed by specified ID.
     *
     * @param index
     *            Value for ID field
     * @return New instance of a commands UmiBlock
     */
    public Block getCommandByIndex(String index)
    {
        // Throws if no index has been built yet, because indexValue is still null.
        String commandName;
        synchronized (this.index)
        {
            indexValue.setValue(index);

            commandName = this.index.get(indexValue);
        }

        if (commandName != null)
        {
            return getCommand(commandName);
        }

        return null;
    }

    /**
     * This method returns pair (commands name, UMI block) according parsed
     * ByteBuffer.
     *
     * @param buffer
     *            - parsed ByteBuffer
     * @return Description of a message
     */
    public StructDescription getDescription(ByteBuffer buffer)
    {
        StructDescription result = null;
        String commandName = getCommandName(buffer);
        // A null command name makes parseCommand return null, so the result is null for unknown
        // IDs.
        NamedBlock block = parseCommand(buffer, commandName);

        if (block != null)
            result = new StructDescription(commandName, block);

        return result;
    }

    @Override
    public NamedBlock parseByteBuffer(ByteBuffer buffer)
    {
        String commandName = getCommandName(buffer);
        return parseCommand(buffer, commandName);
    }

    private NamedBlock parseCommand(ByteBuffer buffer, String commandName)
    {
        SimpleBlock block = null;
        if (commandName != null)
        {
            Struct command = getCommand(commandName);
            try
            {
                // The shared controller is reset before each parse, so parses through this storage
                // must not overlap.
                controller.clear();
                command.readFromByteBuffer(buffer, controller);
                block = controller.getBlock();
            }
            catch (Exception e)
            {
                // Any parse failure, including a missing command, gives null instead of an
                // exception.
                block = null;
            }
        }
        return block;
    }

    private String getCommandName(ByteBuffer buffer)
    {
        String commandName = null;

        // Locks the index so that a rebuild cannot swap indexValue while it is being read.
        synchronized (index)
        {
            // An ID is read only when an offset, an index path and a key sample are all set.
            // Otherwise the buffer cannot be indexed and the result is null.
            if (offset >= 0 && indexValue != null && indexFieldPath != null)
            {
                int bufferPos = buffer.position();
                // The ID is read at an offset from the current position, for example position 10
                // and offset 2 read from byte 12. The position is restored afterwards, so the
                // caller's buffer is left where it was.
                buffer.position(bufferPos + offset);

                indexValue.readFromByteBuffer(buffer);

                commandName = index.get(indexValue);

                buffer.position(bufferPos);
            }
        }

        return commandName;
    }

    public void clearStorage()
    {
        // Keeps indexFieldPath, offset and indexValue, so commands added later are still indexed.
        index.clear();
        commandsMap.clear();
    }

    /**
     * Method is used for storage (re)indexing. It sets the path to the ID field
     * on the command UMI block structure.
     *
     * @param elementPath
     */
    public void setIndexField(ElementPath elementPath)
    {
        // Setting the same path again does not rebuild; a null path is ignored.
        if (elementPath != null && !elementPath.equals(indexFieldPath))
        {
            indexFieldPath = elementPath;
            rebuildIndex();
        }
    }

    private void rebuildIndex()
    {
        synchronized (index)
        {
            index.clear();
            // Reset so that the key type is taken again from the first command that matches the
            // new path.
            indexValue = null;
            if (indexFieldPath != null)
            {
                for (String cmdName : commandsMap.keySet())
                {
                    Struct command = commandsMap.get(cmdName);
                    Element indexElement = ElementUtils.getElement(command, indexFieldPath);

                    if (indexElement != null)
                        if (indexElement instanceof Field)
                        {
                            if (indexValue == null)
                                indexValue = (Value) ((Field<?>) indexElement).getValue().clone();

                            // Later commands with an equal ID replace earlier ones in the index.
                            index.put(((Field<?>) indexElement).getValue(), cmdName);
                        }
                }
            }
        }
    }

    public void setIndexOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * This method adds a UMI block into commands storage. The added UMI block
     * must be in UMI format.
     *
     * @param name
     *            Commands' name
     * @param struct
     *            UMI block
     */
    public void addCommand(String name, Struct struct )
    {
        if (struct != null)
        {
            synchronized (index)
            {
                // The struct is stored as given, not copied; getCommand hands out clones of it.
                commandsMap.put(name, struct);
                // If no index path is set yet, the command is indexed later by setIndexField.
                if (indexFieldPath != null)
                {
                    Element indexElement = ElementUtils.getElement(struct, indexFieldPath);

                    if (indexElement != null)
                        if (indexElement instanceof Field)
                        {
                            if (indexValue == null)
                                indexValue = (Value) ((Field<?>) indexElement).getValue().clone();

                            index.put(((Field<?>) indexElement).getValue(), name);
                        }
                }
            }
        }
    }
}
